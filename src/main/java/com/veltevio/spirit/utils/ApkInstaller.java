/*
 * Forwards an APK install request for the given activity to AppLauncher and returns its result.
 */
package com.veltevio.spirit.utils;

import android.app.Activity;

import com.veltevio.spirit.launcher.AppLauncher;

import java.io.File;

public class ApkInstaller {

    public static boolean install(Activity activity, File apk) {
        return AppLauncher.install(activity, apk);
    }
}
