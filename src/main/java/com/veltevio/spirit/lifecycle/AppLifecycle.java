/*
 * A lazily created singleton for shutting the app down. One call finishes every activity
 * AppContext tracks. Another stops the running script and unregisters the volume-key listener.
 */
package com.veltevio.spirit.lifecycle;

import android.app.Activity;

import com.veltevio.spirit.core.VolumeKeyHelper;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.util.AppContext;

import java.util.List;

/**
 * 应用生命周期：关闭全部页面和退出应用（存活的页面由 AppContext 记录）
 */
public class AppLifecycle {

    private static final String TAG = "AppLifecycle";
    /**
     * volatile makes the double-checked lock in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile AppLifecycle sInstance;

    public static AppLifecycle getInstance() {
        if (sInstance == null) {
            synchronized (AppLifecycle.class) {
                if (sInstance == null) {
                    sInstance = new AppLifecycle();
                }
            }
        }
        return sInstance;
    }

    private AppLifecycle() {
    }

    public void finishAllActivities() {
        List<Activity> activities = AppContext.getActivities();
        Logger.log(TAG, "finishAllActivities " + activities.size());
        for (Activity activity : activities) {
            // Skipping activities that are already finishing avoids calling finish on them a
            // second time.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 退出前停止脚本和音量键监听
     */
    public void exit() {
        Logger.log(TAG, "exit");
        // A failure to stop the script is logged and swallowed, so the volume-key listener is
        // still unregistered.
        try {
            EngineMode.getService().stopScript();
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        VolumeKeyHelper.unregister(AppContext.getContext());
    }
}
