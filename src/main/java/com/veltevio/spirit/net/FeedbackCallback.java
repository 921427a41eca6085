package com.veltevio.spirit.net;

/**
 * Answer of a request, always called on the main thread: onSuccess or onFailure exactly once.
 */
public abstract class FeedbackCallback {

    public abstract void onSuccess(NetResult result);

    public abstract void onFailure(NetResult result);

    /**
     * Overridden by callers; the sender reports no progress.
     */
    public void onProgress(int current, int total) {
    }
}
