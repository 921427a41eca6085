/*
 * Resolves the work directory from the app context and throws if the context is not set yet.
 * getExternalFilesDir returns null when shared storage is unavailable, which triggers the fallback
 * to internal storage.
 */
package com.veltevio.spirit.config;

import android.content.Context;

import com.veltevio.spirit.util.AppContext;

import java.io.File;

/**
 * 工作目录：应用的外部私有目录，没有外部存储时用内部 files 目录。
 */
public class SpiritConfigBase {

    public static String getWorkDir() {
        Context context = AppContext.getContext();
        if (context == null) {
            throw new IllegalStateException("AppContext not initialised, work dir unknown");
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
