package com.veltevio.spirit.list;

import com.veltevio.spirit.bj.DataCallback;

/**
 * Loads one page of a list. Pages count from 0; the rows go back through the callback.
 */
public interface LoadMoreListener<T> {

    void onLoadMore(int pageIndex, int pageSize, DataCallback<T> callback);
}
