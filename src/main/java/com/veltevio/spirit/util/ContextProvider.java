package com.veltevio.spirit.util;

import android.content.Context;

/**
 * Application context for code without one; the same context as AppContext.
 */
public class ContextProvider {

    public static Context get() {
        return AppContext.getContext();
    }

    public static Context getContext() {
        return AppContext.getContext();
    }
}
