/*
 * Blocking HTTP calls meant for worker threads. Both download overloads build a DownloadTask and
 * return what its run gives, the two-argument one passing no listener. requestString opens its own
 * connection with 20-second timeouts and reads a 200 body as UTF-8. It returns null on any other
 * status or on any exception, and disconnects in the finally block once a connection exists.
 */
package com.veltevio.spirit.download;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.util.FileUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP helpers for worker threads: a file download and a text fetch.
 */
public class FileDownloader {

    private static final String TAG = "FileDownloader";
    /**
     * Used for both the connect timeout and the read timeout. The read timeout applies to each
     * read, so a slow body can take longer than 20 s in total.
     */
    private static final int TIMEOUT_MS = 20000;

    public static boolean download(String url, String path) {
        return download(url, path, null);
    }

    public static boolean download(String url, String path, DownloadTask.DownloadListener listener) {
        return new DownloadTask(url, path, listener).run();
    }

    /**
     * The body of a GET as UTF-8 text, or null when it cannot be had.
     */
    public static String requestString(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request. Any status other than 200, including 201 or 204,
            // is logged and gives null.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.e(TAG, url + " answered " + code);
                return null;
            }
            InputStream in = connection.getInputStream();
            return FileUtils.readString(in, "UTF-8");
        } catch (Exception e) {
            Logger.e(TAG, "request " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
