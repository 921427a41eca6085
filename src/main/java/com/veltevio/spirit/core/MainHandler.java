package com.veltevio.spirit.core;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper for posting work to the UI thread.
 */
public class MainHandler {

    private static volatile MainHandler instance;

    private final Handler handler;

    private MainHandler() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        if (instance == null) {
            synchronized (MainHandler.class) {
                if (instance == null) {
                    instance = new MainHandler();
                }
            }
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Runs at once on the main thread, else posts it there.
     */
    public void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
