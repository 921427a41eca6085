/*
 * Every overload ends in show(Context, String, boolean), which drops empty text and posts the
 * toast to MainHandler.
 */
package com.veltevio.spirit.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.veltevio.spirit.core.MainHandler;

/**
 * Toasts on the application context. Callable from any thread: the toast is shown on the main
 * thread.
 */
public class ToastUtils {

    public static void show(String text) {
        show(AppContext.getContext(), text, false);
    }

    public static void show(int resId) {
        // getString throws Resources.NotFoundException for an unknown id, on the calling thread
        // and before any posting.
        show(AppContext.getContext().getString(resId));
    }

    public static void showText(String text) {
        show(text);
    }

    public static void showToast(int resId) {
        show(resId);
    }

    public static void showToast(Context context, String text) {
        show(context, text, false);
    }

    /**
     * @param longDuration true for Toast.LENGTH_LONG
     */
    public static void show(Context context, final String text, final boolean longDuration) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The application context keeps the posted runnable from holding an activity; with a null
        // context AppContext's context is used instead.
        final Context appContext = context != null ? context.getApplicationContext() : AppContext.getContext();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        };
        // makeText runs inside the runnable along with show, because Toast.makeText needs a thread
        // with a Looper.
        MainHandler.getInstance().runOnMain(r);
    }
}
