/*
 * Wraps java.io work: whole-file reads, creating files and directories, recursive deletion, stream
 * copying and permission bits, with downloads handed to FileDownloader. The readers and copy
 * funnel through readAll or transfer, one 8192-byte loop; readAll and copy close the streams given
 * to them, transfer closes nothing. readFile, prepareFile and setPermissions log through Logger
 * and return null or false, while the other readers throw IOException.
 */
package com.veltevio.spirit.util;

import com.veltevio.spirit.download.FileDownloader;
import com.veltevio.spirit.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写、目录操作、权限和简单下载
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static byte[] readBytes(String path) throws IOException {
        return readAll(new FileInputStream(path));
    }

    /**
     * 读整个文件，失败返回 null
     */
    public static StringBuilder readFile(String path, String charset) {
        File file = new File(path);
        // A directory or missing path returns null without logging, so null covers both not-a-file
        // and read failure.
        if (!file.isFile()) {
            return null;
        }
        try {
            // readString closes the stream even when reading fails; an unknown charset surfaces as
            // UnsupportedEncodingException, an IOException, and is caught here.
            return new StringBuilder(readString(new FileInputStream(file), charset));
        } catch (IOException e) {
            Logger.log(TAG, "readFile " + path + " failed: " + e);
            return null;
        }
    }

    /**
     * 读完流并关闭
     */
    public static String readString(InputStream in, String charset) throws IOException {
        return new String(readAll(in), charset);
    }

    /**
     * 建好父目录和空文件，文件已存在时不动它
     */
    public static boolean prepareFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is ignored; if it failed, createNewFile throws and the method
            // returns false.
            parent.mkdirs();
        }
        try {
            // Returns false if the file appeared between the exists check and this call.
            return file.createNewFile();
        } catch (IOException e) {
            Logger.log(TAG, "prepareFile " + path + " failed: " + e);
            return false;
        }
    }

    public static boolean makeDirs(String path) {
        File dir = new File(path);
        // True when the directory already exists or was created; a path that is an existing
        // regular file gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * 删除文件或整个目录
     */
    public static boolean deletePath(String path) {
        if (path == null) {
            return false;
        }
        return deleteRecursive(new File(path));
    }

    public static boolean deleteDir(String path) {
        return deletePath(path);
    }

    private static boolean deleteRecursive(File file) {
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Child results are ignored; a child that stays undeleted makes the
                    // directory's own delete fail, and that is what the caller sees.
                    deleteRecursive(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * 同步下载到 path，先写临时文件，成功后改名。在工作线程调用
     */
    public static boolean download(String url, String path) {
        return FileDownloader.download(url, path);
    }

    /**
     * 读完流并关闭
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transfer(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * 把流写进文件，两端都关闭
     */
    public static void copy(InputStream in, File dest) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        try {
            transfer(in, out);
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * 把流写进另一个流（都不关闭）
     */
    public static void transfer(InputStream in, OutputStream out) throws IOException {
        // Copies in 8192-byte chunks until read returns -1; out is not flushed here.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    /**
     * 按 unix 权限位（如 0644）开放文件的读、写、执行权限，返回是否都设置成功
     */
    public static boolean setPermissions(String path, int mode) {
        File file = new File(path);
        if (!file.exists()) {
            Logger.log(TAG, "setPermissions: " + path + " not found");
            return false;
        }
        boolean ok = true;
        // 先按"其他用户"的位设置所有人，再按属主的位设置属主
        ok &= file.setReadable((mode & 0004) != 0, false);
        ok &= file.setWritable((mode & 0002) != 0, false);
        ok &= file.setExecutable((mode & 0001) != 0, false);
        // For example 0644: everyone gets read without write or execute, then these owner-only
        // calls add read and write for the owner; group bits are never read.
        ok &= file.setReadable((mode & 0400) != 0, true);
        ok &= file.setWritable((mode & 0200) != 0, true);
        ok &= file.setExecutable((mode & 0100) != 0, true);
        return ok;
    }
}
