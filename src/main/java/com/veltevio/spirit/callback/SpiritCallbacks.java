/*
 * Declares two nested callback shapes: a no-argument completion hook and an empty marker type.
 */
package com.veltevio.spirit.callback;

public interface SpiritCallbacks {

    public interface Completion {
        void onComplete();
    }

    public interface Marker {
    }
}
