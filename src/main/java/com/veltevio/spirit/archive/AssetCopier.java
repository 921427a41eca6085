/*
 * Copies one asset to a file path through a temporary file and returns whether the destination now
 * holds it.
 */
package com.veltevio.spirit.archive;

import android.content.Context;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.util.FileUtils;

import java.io.File;

/**
 * 把 assets 里的文件拷到本地路径
 */
public class AssetCopier {

    private static final String TAG = "AssetCopier";

    /**
     * force 为 false 且目标已存在时不拷贝。先写临时文件再改名，中途失败不会留下半个文件
     */
    public static boolean copyAsset(Context context, String assetName, String destPath, boolean force) {
        File dest = new File(destPath);
        // Only existence is checked, so an older copy is kept unless force is true.
        if (!force && dest.exists()) {
            return true;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File tmp = new File(destPath + ".copying");
        try {
            FileUtils.copy(context.getAssets().open(assetName), tmp);
            if (dest.exists()) {
                // The old file is removed first, since File.renameTo is not guaranteed to replace
                // an existing file.
                dest.delete();
            }
            boolean ok = tmp.renameTo(dest);
            Logger.log(TAG, "copy " + assetName + " -> " + destPath + (ok ? " ok" : " rename failed"));
            return ok;
        } catch (Exception e) {
            Logger.log(TAG, "copy " + assetName + " failed: " + e);
            // On a read or write error the temporary file is removed and false is returned.
            tmp.delete();
            return false;
        }
    }
}
