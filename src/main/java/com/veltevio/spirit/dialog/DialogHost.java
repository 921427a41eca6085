package com.veltevio.spirit.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veltevio.spirit.core.MainHandler;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.ui.CommonDialog;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.Dialogs;
import com.veltevio.spirit.window.FloatViewManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows float dialogs by tag from any thread, posts work to the main thread, and gives the top
 * activity. A config dialog the window manager refuses (no overlay permission) is shown as an
 * activity dialog over the top activity instead.
 */
public class DialogHost {

    private static final String TAG = "DialogHost";

    private static DialogHost instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // 由这里打开的浮窗，dismiss() 全部关掉
    private final List<WeakReference<BaseFloatView>> shown = new ArrayList<>();

    public static synchronized DialogHost getInstance() {
        if (instance == null) {
            instance = new DialogHost();
        }
        return instance;
    }

    /**
     * The top activity still alive; the reference holds null when the app has none.
     */
    public WeakReference<Activity> getTopActivityRef() {
        Context current = AppContext.getCurrentContext();
        return new WeakReference<>(current instanceof Activity ? (Activity) current : null);
    }

    public WeakReference<Activity> getActivityRef() {
        return getTopActivityRef();
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void show(final int tag, final Dialogs.Builder builder) {
        MainHandler.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                BaseFloatView view = FloatViewManager.getInstance().getController().showNow(tag, builder);
                if (view != null) {
                    shown.add(new WeakReference<>(view));
                    return;
                }
                Activity top = getTopActivityRef().get();
                if (builder instanceof Dialogs.DialogConfig && top != null) {
                    new CommonDialog(top, (Dialogs.DialogConfig) builder).show();
                } else {
                    Logger.warn(TAG, "float view " + tag + " not shown");
                }
            }
        });
    }

    public void showDialog(int tag, Dialogs.Builder builder) {
        show(tag, builder);
    }

    /**
     * Closes every float view shown through here that is still up.
     */
    public void dismiss() {
        MainHandler.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<BaseFloatView> ref : shown) {
                    BaseFloatView view = ref.get();
                    if (view != null) {
                        view.close();
                    }
                }
                shown.clear();
            }
        });
    }
}
