package com.veltevio.spirit.contract;

import com.veltevio.spirit.callback.SpiritCallbacks;

/**
 * 闪屏页的 view 和 presenter。view 只是个标记；presenter 的 start 就是它的完成回调 onComplete。
 */
public interface SplashContract {

    interface View extends SpiritCallbacks.Marker {
    }

    interface Presenter extends SpiritCallbacks.Completion {

        default void start() {
            onComplete();
        }
    }
}
