package com.veltevio.spirit.download;

import com.veltevio.spirit.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One blocking HTTP download into a file. The data goes to "path.part" first and is renamed to
 * the path only when complete, so a broken download never leaves a file at the path.
 */
public class DownloadTask {

    private static final String TAG = "DownloadTask";
    private static final int TIMEOUT_MS = 20000;

    /**
     * Progress of a download, called on the downloading thread. The last call has current equal
     * to total (when the length was unknown, total is the final length).
     */
    public interface DownloadListener {
        void onProgress(int total, int current, Object... args);
    }

    private final String url;
    private final String path;
    private final DownloadListener listener;

    public DownloadTask(String url, String path, DownloadListener listener) {
        this.url = url;
        this.path = path;
        this.listener = listener;
    }

    /**
     * Downloads on the calling thread; true when the whole file is at the path.
     */
    public boolean run() {
        File target = new File(path);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            File dir = target.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                Logger.e(TAG, "cannot create " + dir);
                return false;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.e(TAG, url + " answered " + code);
                return false;
            }
            int total = connection.getContentLength();
            int current = 0;
            int lastPercent = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    if (listener != null && total > 0) {
                        int percent = (int) (current * 100L / total);
                        // 每变化1%通知一次
                        if (percent != lastPercent && current < total) {
                            lastPercent = percent;
                            listener.onProgress(total, current);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (total > 0 && current != total) {
                Logger.e(TAG, url + " ended at " + current + " of " + total);
                return false;
            }
            if (target.exists() && !target.delete()) {
                Logger.e(TAG, "cannot replace " + target);
                return false;
            }
            if (!part.renameTo(target)) {
                Logger.e(TAG, "cannot move the download to " + target);
                return false;
            }
            if (listener != null) {
                listener.onProgress(current, current);
            }
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "download " + url + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (part.exists()) {
                part.delete();
            }
        }
    }
}
