package com.veltevio.spirit.net;

/**
 * Answer of a request, always called on the main thread: onSuccess or onFailure exactly once,
 * onProgress while the request body is written.
 */
public abstract class FeedbackCallback {

    public abstract void onSuccess(NetResult result);

    public abstract void onFailure(NetResult result);

    /**
     * Bytes of the request body written so far, out of total.
     */
    public void onProgress(int current, int total) {
    }
}
