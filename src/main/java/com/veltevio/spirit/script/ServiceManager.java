/*
 * Lazily created, process-wide map from string keys to binders. addService replaces any earlier
 * binder under the same key, and getService checks liveness on each lookup.
 */
package com.veltevio.spirit.script;

import android.os.IBinder;

import com.veltevio.spirit.log.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 跨进程服务登记处：按键保存 binder，取不到时返回 null
 */
public class ServiceManager {

    private static final String TAG = "ServiceManager";
    private static volatile ServiceManager sInstance;

    /**
     * ConcurrentHashMap rejects null keys and values, so adding a null binder throws
     * NullPointerException.
     */
    private final ConcurrentHashMap<String, IBinder> services = new ConcurrentHashMap<String, IBinder>();

    public static ServiceManager getInstance() {
        if (sInstance == null) {
            synchronized (ServiceManager.class) {
                if (sInstance == null) {
                    sInstance = new ServiceManager();
                }
            }
        }
        return sInstance;
    }

    private ServiceManager() {
    }

    public void addService(String key, IBinder binder) {
        Logger.log(TAG, "addService " + key);
        services.put(key, binder);
    }

    public IBinder getService(String key) {
        IBinder binder = services.get(key);
        // A binder whose process died is dropped.
        if (binder != null && !binder.isBinderAlive()) {
            // The two-argument remove deletes only if the key still maps to this dead binder, so a
            // fresh one added meanwhile is kept.
            services.remove(key, binder);
            return null;
        }
        return binder;
    }
}
