package com.veltevio.spirit.bj;

import java.util.List;

/**
 * Hands a loaded page of rows to the list. Each call replaces the rows this callback delivered
 * before, so a loader may call it again with a rebuilt page.
 */
public interface DataCallback<T> {

    void onDataLoaded(List<T> data);

    default void onLoaded(List<T> data) {
        onDataLoaded(data);
    }
}
