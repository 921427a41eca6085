/*
 * Stand-in for the closed script engine (com.zenvania.apputils.ContextFinder): the contexts the app
 * gives the engine.
 */
package com.zenvania.apputils;

import android.app.Application;
import android.content.Context;

public class ContextFinder {

    private static Context sTokenContext;
    private static Application sVirtualAppApplication;

    public static void setTokenContext(Context context) {
        sTokenContext = context;
    }

    public static void setVirtualAppApplication(Application application) {
        sVirtualAppApplication = application;
    }

    /**
     * The token context, or the application when none was given.
     */
    public static Context getTokenContext() {
        return sTokenContext != null ? sTokenContext : sVirtualAppApplication;
    }
}
