/*
 * Stops an app by package name: either this process itself or another package's background
 * processes.
 */
package com.veltevio.spirit.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.veltevio.spirit.log.Logger;

public class AppUtils {

    /**
     * 自己的包直接结束本进程，别的包只能结束其后台进程
     */
    public static void killApp(Context context, String packageName) {
        Logger.log("AppUtils", "killApp " + packageName);
        // packageName must be non-null or this throws; a match ends this process at once, so
        // nothing after it runs.
        if (packageName.equals(context.getPackageName())) {
            Process.killProcess(Process.myPid());
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.killBackgroundProcesses(packageName);
        }
    }
}
