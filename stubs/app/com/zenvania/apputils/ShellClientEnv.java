/*
 * Stand-in for the closed script engine (com.zenvania.apputils.ShellClientEnv): prepares the
 * shell-server side of the engine (modes 5 and 6). The real one starts the server class with
 * app_process as root or through adb; this stand-in cannot start a privileged process, so it checks
 * what it was given, prepares the command line and runs the scripts in-process (see ShellClient).
 */
package com.zenvania.apputils;

import android.content.Context;
import android.text.TextUtils;

import com.zenvania.core.TEngine;
import com.zenvania.shellserver.utils.LogTool;

import java.io.File;

public class ShellClientEnv {

    private static final String TAG = "ShellClientEnv";

    private static volatile boolean sInited = false;
    private static volatile boolean sRoot = false;
    private static volatile boolean sNotHybrid = true;

    public static boolean init(String serverClass, String jarPath, boolean root) {
        return init(serverClass, jarPath, root, true);
    }

    /**
     * @param serverClass main class of the shell server
     * @param jarPath     class path of the server, or null for the app's own apk
     * @param root        start it through su instead of adb
     * @param notHybrid   false in hybrid mode (the server then works beside the in-game engine)
     * @return false when the server class or the given jar is missing
     */
    public static synchronized boolean init(String serverClass, String jarPath, boolean root, boolean notHybrid) {
        sInited = false;
        if (TextUtils.isEmpty(serverClass)) {
            LogTool.log(TAG, "init failed: no server class");
            return false;
        }
        try {
            Class.forName(serverClass);
        } catch (ClassNotFoundException e) {
            LogTool.log(TAG, "init failed: server class not found " + serverClass);
            return false;
        }
        if (jarPath != null && !new File(jarPath).isFile()) {
            LogTool.log(TAG, "init failed: no server jar " + jarPath);
            return false;
        }
        // 未给 jar 时 server 从应用自身的 apk 加载
        String classPath = jarPath;
        if (classPath == null) {
            Context context = ContextFinder.getTokenContext();
            classPath = context == null || context.getPackageCodePath() == null ? "<app apk>" : context.getPackageCodePath();
        }
        String command = "app_process -Djava.class.path=" + classPath + " /system/bin " + serverClass;
        LogTool.log(TAG, "shell server prepared (" + (root ? "su" : "adb") + "): " + command);
        sRoot = root;
        sNotHybrid = notHybrid;
        sInited = true;
        return true;
    }

    public static String getVersion() {
        return TEngine.VERSION;
    }

    static boolean isInited() {
        return sInited;
    }

    static boolean isRoot() {
        return sRoot;
    }

    static boolean isNotHybrid() {
        return sNotHybrid;
    }
}
