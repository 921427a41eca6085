package com.veltevio.spirit.download;

/**
 * Events of a DownloadManager download, on the main thread. Callers override one of two name
 * sets: onSuccess/onFailure or onComplete/onFailed; the manager calls onComplete and onFailed,
 * which by default pass on to onSuccess and onFailure.
 */
public interface DownloadListener {

    default void onProgress(int current, int total) {
    }

    default void onSuccess(String path) {
    }

    default void onFailure() {
    }

    default void onComplete(String path) {
        onSuccess(path);
    }

    default void onFailed() {
        onFailure();
    }
}
