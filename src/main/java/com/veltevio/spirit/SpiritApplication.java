package com.veltevio.spirit;

import android.app.Application;

import com.veltevio.spirit.util.AppContext;

public class SpiritApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
    }
}
