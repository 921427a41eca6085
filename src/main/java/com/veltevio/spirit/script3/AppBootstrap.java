/*
 * Starts the app's script runtime and answers process-level questions. init first creates each
 * configured storage directory on the calling thread. It then starts one background thread that
 * initializes the script engine and afterwards checks for an engine update, so the directories
 * exist before that work begins. The static helpers read the application context held by
 * AppContext, and isLocalModeEnabled is simply the negation of the sandbox check.
 */
package com.veltevio.spirit.script3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.veltevio.spirit.agreement.ServerUrls;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.script4.ScriptEngineUpdater;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.FileUtils;

public class AppBootstrap {

    public static void init(Context context) {
        prepareStorage(context);
        startBackgroundThread(context);
    }

    private static void prepareStorage(Context context) {
        for (String dir : SpiritStorageConfig.STORAGE_DIRS) {
            // A failed mkdirs is only logged, and startup continues; the engine thread still
            // starts afterwards.
            if (!FileUtils.makeDirs(dir)) {
                Logger.log("AppBootstrap", "mkdirs failed: " + dir);
            }
        }
    }

    private static void startBackgroundThread(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Engine initialization finishes before the update check on the same thread, and
                // the check gets a null callback, so no result comes back here.
                ScriptEngineUpdater.initEngine(context);
                ScriptEngineUpdater.checkUpdate(context, ServerUrls.url(ServerUrls.PATH_ENGINE_UPDATE), null);
            }
        });
        thread.start();
    }

    /**
     * 应用的 Application 对象
     */
    public static Context getAppContext() {
        return AppContext.getContext();
    }

    public static PackageManager getPackageManager() {
        return getAppContext().getPackageManager();
    }

    /**
     * 运行在沙盒（别的应用托管的进程）里：进程名不以本应用包名开头
     */
    public static boolean isSandboxEnabled() {
        Context context = getAppContext();
        if (context == null) {
            return false;
        }
        String process = AppContext.getProcessName();
        // An empty or missing process name counts as not sandboxed; a process named after this
        // package with a suffix such as ":worker" still starts with the package name and so counts
        // as local.
        return !TextUtils.isEmpty(process) && !process.startsWith(context.getPackageName());
    }

    public static boolean isLocalModeEnabled() {
        return !isSandboxEnabled();
    }
}
