package com.veltevio.spirit.adclick;

/**
 * Told once, on the main thread, how a click check ended.
 */
public interface ClickCheckCallback {

    void onResult(ClickCheckResult result);
}
