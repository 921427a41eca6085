package com.veltevio.spirit.script3;

import android.content.Context;

public class AppBootstrap {

    public static void init(Context context) {
        prepareStorage(context);
        startBackgroundThread(context);
    }

    private static void prepareStorage(Context context) {
    }

    private static void startBackgroundThread(Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        thread.start();
    }
}
