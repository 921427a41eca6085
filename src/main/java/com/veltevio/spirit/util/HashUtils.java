/*
 * Computes MD5 digests of strings and files as lowercase hex, plus a loose comparison of two
 * digest strings. hash and fileMd5 each get a fresh MessageDigest from md5() and pass the 16-byte
 * result through toHex; hash turns errors into an unchecked exception, while fileMd5 logs them and
 * returns "".
 */
package com.veltevio.spirit.util;

import com.veltevio.spirit.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5 摘要，结果是小写十六进制
 */
public class HashUtils {

    /**
     * 字符串的 md5，用作缓存文件名
     */
    public static String hash(String text) {
        if (text == null) {
            // Null hashes the same as the empty string, so null input does not throw.
            text = "";
        }
        try {
            return toHex(md5().digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 文件的 md5，文件不存在或读失败返回 ""
     */
    public static String fileMd5(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try {
            MessageDigest digest = md5();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    digest.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            Logger.log("HashUtils", "md5 of " + file + " failed: " + e);
            return "";
        }
    }

    public static String md5File(File file) {
        return fileMd5(file);
    }

    /**
     * 忽略大小写比较，空值不算相等
     */
    public static boolean md5Equals(String md5, String other) {
        // The empty check is on the untrimmed first value, so a "" from fileMd5 never counts as a
        // match.
        if (md5 == null || other == null || md5.length() == 0) {
            return false;
        }
        return md5.trim().equalsIgnoreCase(other.trim());
    }

    private static MessageDigest md5() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two digits, high nibble first; masking with 0xf drops the sign
            // extension of b >> 4, so byte 0xA3 becomes "a3".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
