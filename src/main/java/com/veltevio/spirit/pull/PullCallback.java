package com.veltevio.spirit.pull;

/**
 * Told by a PullLayout when the user pulls it down to refresh or reaches the end to load more.
 * The receiver answers with the PullLayout's finish/reset calls once its data is in.
 */
public interface PullCallback {

    void onRefresh(PullLayout view);

    void onLoadMore(PullLayout view);
}
