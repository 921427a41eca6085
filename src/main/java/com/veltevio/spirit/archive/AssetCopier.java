package com.veltevio.spirit.archive;

import android.content.Context;

import com.veltevio.spirit.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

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
        if (!force && dest.exists()) {
            return true;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File tmp = new File(destPath + ".copying");
        try {
            InputStream in = context.getAssets().open(assetName);
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (dest.exists()) {
                dest.delete();
            }
            boolean ok = tmp.renameTo(dest);
            Logger.log(TAG, "copy " + assetName + " -> " + destPath + (ok ? " ok" : " rename failed"));
            return ok;
        } catch (Exception e) {
            Logger.log(TAG, "copy " + assetName + " failed: " + e);
            tmp.delete();
            return false;
        }
    }
}
