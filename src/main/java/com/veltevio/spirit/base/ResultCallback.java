package com.veltevio.spirit.base;

/**
 * Answer of a request that gives one piece of data. Exactly one method is called per request:
 * onData with the data, onComplete when the answer holds no data, onError with the error code.
 */
public interface ResultCallback<T> {

    void onData(T data);

    void onComplete();

    void onError(int errorCode);
}
