/*
 * Downloads a URL into a folder on ThreadPool and reports to DownloadListeners on the main thread.
 * The running map, keyed by URL and guarded by its own lock, lets concurrent requests for the same
 * URL share one DownloadTask. A request with no URL or no folder fails at once. On completion, the
 * URL's listeners are removed under the lock, then either onComplete with the path or the fail
 * hint toast and onFailed are posted.
 */
package com.veltevio.spirit.download;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.veltevio.spirit.core.MainHandler;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.taskutil.ThreadPool;
import com.veltevio.spirit.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads files into a folder in the background and reports to DownloadListeners on the main
 * thread. A second request for a URL already downloading joins the running download. On failure
 * the given hint is shown as a toast.
 */
public class DownloadManager {

    private static final String TAG = "DownloadManager";

    /**
     * volatile lets the double-checked locking in getInstance publish the instance fully built to
     * other threads.
     */
    private static volatile DownloadManager instance;

    // 正在下载的地址及其监听者
    private final Map<String, List<DownloadListener>> running = new HashMap<>();

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadManager() {
    }

    public void startDownload(String url, String dir, String title, String description, String mimeType,
                              String failHint, DownloadListener listener) {
        download(url, dir, title, description, mimeType, failHint, listener);
    }

    /**
     * @param dir         folder to save into
     * @param title       name of the download; also the file name when the URL has none
     * @param description what is downloaded (logged)
     * @param mimeType    picks the file extension when the URL has none
     * @param failHint    toast shown when the download fails
     */
    public void download(final String url, String dir, String title, String description, String mimeType,
                         final String failHint, DownloadListener listener) {
        // An empty URL or folder still reports onFailed to the listener, and shows failHint,
        // asynchronously on the main thread rather than throwing.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dir)) {
            Logger.e(TAG, "nothing to download: url=" + url + " dir=" + dir);
            fail(listenersOf(listener), failHint);
            return;
        }
        synchronized (running) {
            List<DownloadListener> listeners = running.get(url);
            // A URL already in the map means a download is running. This caller's listener joins
            // it, but this call's dir, title, mimeType and failHint are ignored, so the file lands
            // at the first request's path.
            if (listeners != null) {
                if (listener != null) {
                    listeners.add(listener);
                }
                Logger.log(TAG, "already downloading " + url);
                return;
            }
            // The entry is created before the worker starts, so a second call that arrives in the
            // meantime finds it and joins the running download.
            running.put(url, listenersOf(listener));
        }
        // The target is the folder plus fileName(url, title, mimeType). For example, a URL ending
        // in game.apk with the APK MIME type saves as dir/game.apk.
        final String path = new File(dir, fileName(url, title, mimeType)).getAbsolutePath();
        Logger.log(TAG, "download " + title + " (" + description + ") " + url + " -> " + path);
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The task runs synchronously on the pool thread, and its result decides which
                // callbacks are posted after it returns.
                boolean ok = new DownloadTask(url, path, new DownloadTask.DownloadListener() {
                    @Override
                    public void onProgress(final int total, final int current, Object... args) {
                        // Each progress event copies the current listener list under the lock.
                        // Listeners that joined mid-download start receiving progress from that
                        // point, and the posted loop never sees later changes.
                        final List<DownloadListener> listeners = snapshot(url);
                        MainHandler.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                for (DownloadListener l : listeners) {
                                    l.onProgress(current, total);
                                }
                            }
                        });
                    }
                }).run();
                final List<DownloadListener> listeners;
                synchronized (running) {
                    // Removing the entry ends the sharing. A request arriving after this starts a
                    // new download instead of joining, and nothing can add to this list any more.
                    listeners = running.remove(url);
                }
                if (ok) {
                    MainHandler.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            for (DownloadListener l : listeners) {
                                l.onComplete(path);
                            }
                        }
                    });
                } else {
                    // Only the failHint of the request that started the download is shown, once,
                    // followed by onFailed to every joined listener.
                    fail(listeners, failHint);
                }
            }
        });
    }

    public boolean isDownloading(String url) {
        synchronized (running) {
            return running.containsKey(url);
        }
    }

    /**
     * A copy is returned so the main-thread loop iterates without the lock. An unknown URL gives
     * an empty list rather than null.
     */
    private List<DownloadListener> snapshot(String url) {
        synchronized (running) {
            List<DownloadListener> listeners = running.get(url);
            return listeners != null ? new ArrayList<>(listeners) : new ArrayList<DownloadListener>();
        }
    }

    private static List<DownloadListener> listenersOf(DownloadListener listener) {
        List<DownloadListener> listeners = new ArrayList<>();
        if (listener != null) {
            listeners.add(listener);
        }
        return listeners;
    }

    /**
     * Both the toast and the listeners run on the main thread via MainHandler. A null or empty
     * hint skips the toast, and an empty list makes the call only a possible toast.
     */
    private static void fail(final List<DownloadListener> listeners, final String failHint) {
        MainHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(failHint)) {
                    ToastUtils.show(failHint);
                }
                for (DownloadListener l : listeners) {
                    l.onFailed();
                }
            }
        });
    }

    /**
     * The URL's own file name when it has one with the type's extension, else the title (or the
     * URL's hash) with the extension of the MIME type.
     */
    static String fileName(String url, String title, String mimeType) {
        // The MIME type maps to an extension through MimeTypeMap. A null mimeType, or one the map
        // does not know, leaves extension null.
        String extension = mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
        // The APK type gets "apk" explicitly when MimeTypeMap has no mapping for it.
        if (extension == null && "application/vnd.android.package-archive".equals(mimeType)) {
            extension = "apk";
        }
        String last = Uri.parse(url).getLastPathSegment();
        // The URL's last path segment is used when it ends in the expected extension, or contains
        // any dot when no extension is known. Characters other than letters, digits, underscore,
        // dot and hyphen become "_".
        if (!TextUtils.isEmpty(last) && (extension == null ? last.contains(".") : last.endsWith("." + extension))) {
            return last.replaceAll("[^\\w.\\-]", "_");
        }
        // Otherwise the title is used, or with no title the hex of url.hashCode(). Path and
        // reserved characters and whitespace become "_". For example, title "My Game" with the APK
        // type and a segment "download" gives "My_Game.apk".
        String base = !TextUtils.isEmpty(title) ? title : Integer.toHexString(url.hashCode());
        base = base.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
        return extension != null ? base + "." + extension : base;
    }
}
