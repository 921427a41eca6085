package com.veltevio.spirit.request;

import android.content.Context;

import com.veltevio.spirit.agreement.ServerEnvironment;
import com.veltevio.spirit.net.PlatformManager;
import com.veltevio.spirit.net.RequestHandler;

/**
 * Readies the network layer: server addresses, platform info and the answer parsers. Safe to
 * call more than once.
 */
public class NetworkInitializer {

    public static void init(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        ServerEnvironment.init(app);
        PlatformManager.getInstance().init(app);
        RequestHandler.getInstance();
    }
}
