/*
 * Unpacks a zip archive into a directory by reading its entries one at a time through a
 * ZipInputStream and copying each file's bytes with FileUtils.transfer. Each entry's target path
 * is checked against the canonical destination path before anything is written. Any IOException,
 * including the one raised for an escaping entry, is logged and makes the whole call return false.
 */
package com.veltevio.spirit.archive;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压 zip 到目录
 */
public class ZipExtractor {

    private static final String TAG = "ZipExtractor";

    /**
     * 已有的同名文件会被覆盖。跳出目标目录的条目（../）视为坏包，返回 false
     */
    public static boolean unzip(String zipPath, String destDir) {
        File zipFile = new File(zipPath);
        if (!zipFile.isFile()) {
            Logger.log(TAG, "unzip: " + zipPath + " not found");
            return false;
        }
        ZipInputStream zin = null;
        try {
            File root = new File(destDir);
            root.mkdirs();
            // The trailing separator limits the prefix test to paths inside the directory: with
            // root /data/x, a sibling /data/xy fails because it does not start with /data/x/.
            String rootPath = root.getCanonicalPath() + File.separator;
            zin = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                // The canonical form resolves .. segments, so an entry named ../a.txt lands beside
                // root and is rejected; entries written before it stay on disk.
                if (!out.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // The parent directories are made here because a file entry can come before its
                // directory entry, or without one.
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    FileUtils.transfer(zin, os);
                } finally {
                    os.close();
                }
            }
            return true;
        } catch (IOException e) {
            Logger.log(TAG, "unzip " + zipPath + " failed: " + e);
            return false;
        } finally {
            // Closing the zip stream also closes the FileInputStream it wraps; a failure to close
            // does not change the result.
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
