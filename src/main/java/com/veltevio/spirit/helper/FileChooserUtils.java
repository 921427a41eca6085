/*
 * Resolves a Uri returned by a file picker to a readable filesystem path, and wraps small file
 * write and delete helpers. getFilePath tries these in turn: the path of a file: Uri, a primary
 * external-storage document path, the MediaStore DATA column if it names an existing file, and
 * finally a copy of the content into the cache. queryColumn and copyToCache serve the last two
 * steps. Failures are logged and returned as false or null rather than thrown.
 */
package com.veltevio.spirit.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件选择结果转本地路径，以及简单的文件写入和删除
 */
public class FileChooserUtils {

    private static final String TAG = "FileChooserUtils";

    public static boolean deleteFile(String path) {
        return FileUtils.deletePath(path);
    }

    /**
     * Both delete names lead to FileUtils.deletePath, and its result is returned unchanged.
     */
    public static boolean delete(String path) {
        return deleteFile(path);
    }

    /**
     * 用给定编码覆盖写入，父目录不存在时先建好
     */
    public static boolean write(String content, File file, String charset) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is not checked. If the directory is still missing,
                // FileOutputStream throws and the method returns false.
                parent.mkdirs();
            }
            // FileOutputStream replaces any existing content of the file rather than appending to
            // it.
            OutputStream out = new FileOutputStream(file);
            try {
                // getBytes throws UnsupportedEncodingException for an unknown charset name. The
                // finally block still closes the stream, and the catch turns the exception into
                // false.
                out.write(content.getBytes(charset));
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            Logger.log(TAG, "write " + file + " failed: " + e);
            return false;
        }
    }

    /**
     * 选中文件的本地路径。取不到真实路径时把内容复制到缓存目录，返回副本路径；都失败返回 null
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file: Uri already carries the path, which is returned without checking that the file
        // exists.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Schemes other than file and content, such as http, are not resolved.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        // Only the external-storage documents provider is decoded by hand, and only its primary
        // volume. Other volumes and providers fall through to the MediaStore query.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // 形如 primary:Download/a.txt
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        }
        String path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        // The DATA column may be missing or name a path that does not exist. It is used only when
        // the file is really there.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            return path;
        }
        // The last resort works for any content Uri the resolver can open, at the cost of copying
        // the content.
        return copyToCache(context, uri);
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (TextUtils.isEmpty(name)) {
            // Without a display name, a name built from the current time is used.
            name = "chosen_" + System.currentTimeMillis();
        }
        // new File(name).getName() drops any directory part of the display name. So "../x" lands
        // inside file_chooser as "x", and "a/b.txt" as "b.txt".
        File dest = new File(new File(context.getCacheDir(), "file_chooser"), new File(name).getName());
        // Creates the file_chooser cache directory on first use.
        dest.getParentFile().mkdirs();
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null for some providers, and that counts as a failure.
            if (in == null) {
                return null;
            }
            FileUtils.copy(in, dest);
            return dest.getAbsolutePath();
        } catch (Exception e) {
            Logger.log(TAG, "copy " + uri + " failed: " + e);
            return null;
        }
    }

    /**
     * Reads the first row's single column as a string. It returns null when there is no row, the
     * provider rejects the column, or the query throws. The cursor is closed on every path.
     */
    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.log(TAG, "query " + column + " failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
