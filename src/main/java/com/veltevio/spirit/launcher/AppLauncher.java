/*
 * Static helpers that start other components through Intents: the system installer for an apk
 * file, an installed app by its launch entry, and a service stop. install and launch log and
 * return false instead of throwing. Both add FLAG_ACTIVITY_NEW_TASK so that a context which is not
 * an activity can start them.
 */
package com.veltevio.spirit.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.util.AppContext;

import java.io.File;

/**
 * 安装 apk、启动应用、停止服务
 */
public class AppLauncher {

    private static final String TAG = "AppLauncher";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * 打开系统安装界面。7.0 起通过 FileProvider（authority 为 包名.fileprovider）授权读取
     */
    public static boolean install(Context context, File apk) {
        // isFile rejects missing paths and directories before any Intent is built.
        if (context == null || apk == null || !apk.isFile()) {
            Logger.log(TAG, "install: apk not found " + apk);
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, APK_MIME);
            // Needed when the context is an Application or Service rather than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.log(TAG, "install " + apk + " failed: " + e);
            return false;
        }
    }

    /**
     * 用启动入口打开应用，没装或没有入口返回 false
     */
    public static boolean launch(String packageName) {
        Context context = AppContext.getContext();
        // getLaunchIntentForPackage returns null both when the package is not installed and when
        // it has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.log(TAG, "launch: no launch intent for " + packageName);
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.log(TAG, "launch " + packageName + " failed: " + e);
            return false;
        }
    }

    public static boolean stop(Context context, Class<?> serviceClass) {
        // Returns Context.stopService's result: true when a running service was told to stop,
        // false when none was running.
        return context.stopService(new Intent(context, serviceClass));
    }
}
