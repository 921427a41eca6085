package com.veltevio.spirit.base;

/**
 * Told once when a job is over, whatever its result.
 */
public interface SimpleCallback {

    void onDone();
}
