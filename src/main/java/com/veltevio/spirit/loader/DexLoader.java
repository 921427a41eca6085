/*
 * Loads a class from an external dex file with a DexClassLoader whose parent is the app loader. It
 * then appends that loader's dex elements to the app loader's own list through reflection. The
 * order is: app loader first, dex file second, injection last. An injection failure is only
 * logged, so the class found in the dex is still returned. findField walks up the class hierarchy
 * because the concrete loaders can inherit pathList and dexElements from a superclass.
 */
package com.veltevio.spirit.loader;

import com.veltevio.spirit.log.Logger;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;

/**
 * 加载外部 dex，并把它的 dexElements 追加到应用的类加载器，之后 Class.forName 就能找到其中的类
 */
public class DexLoader {

    private static final String TAG = "DexLoader";

    /**
     * 返回加载到的 className，失败返回 null。类已在应用加载器里时直接返回，不再加载
     */
    public static Class<?> load(String dexPath, String optDir, String libPath, String className) {
        ClassLoader appLoader = DexLoader.class.getClassLoader();
        try {
            // initialize=false looks the class up without running its static initializers.
            return Class.forName(className, false, appLoader);
        } catch (ClassNotFoundException e) {
            // 需要从 dex 加载
        }
        if (!new File(dexPath).isFile()) {
            Logger.log(TAG, "dex not found: " + dexPath);
            return null;
        }
        try {
            new File(optDir).mkdirs();
            DexClassLoader dexLoader = new DexClassLoader(dexPath, optDir, libPath, appLoader);
            Class<?> clazz = dexLoader.loadClass(className);
            // The class is resolved from the dex loader before injecting, so the return value does
            // not depend on the injection succeeding.
            inject(appLoader, dexLoader);
            Logger.log(TAG, "loaded " + className + " from " + dexPath);
            return clazz;
        } catch (Throwable e) {
            Logger.log(TAG, "load " + className + " from " + dexPath + " failed: " + e);
            return null;
        }
    }

    private static void inject(ClassLoader appLoader, ClassLoader dexLoader) {
        try {
            Object appList = getField(appLoader, "pathList");
            Object dexList = getField(dexLoader, "pathList");
            Object appElements = getField(appList, "dexElements");
            Object dexElements = getField(dexList, "dexElements");
            int appCount = Array.getLength(appElements);
            int dexCount = Array.getLength(dexElements);
            // The merged array has the app's element type and keeps the app elements first, so a
            // class present in both places still resolves from the app. For example, 3 app
            // elements and 1 dex element give a length-4 array with the dex element at index 3.
            Object merged = Array.newInstance(appElements.getClass().getComponentType(), appCount + dexCount);
            System.arraycopy(appElements, 0, merged, 0, appCount);
            System.arraycopy(dexElements, 0, merged, appCount, dexCount);
            setField(appList, "dexElements", merged);
        } catch (Throwable e) {
            // 应用加载器不是 BaseDexClassLoader 时只能通过返回的 Class 使用
            Logger.log(TAG, "inject into app class loader failed: " + e);
        }
    }

    private static Field findField(Object obj, String name) throws NoSuchFieldException {
        // Searching from the runtime class upward finds private fields declared on any superclass.
        // setAccessible makes them readable and writable.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object getField(Object obj, String name) throws Exception {
        return findField(obj, name).get(obj);
    }

    private static void setField(Object obj, String name, Object value) throws Exception {
        findField(obj, name).set(obj, value);
    }
}
