package com.veltevio.spirit.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.veltevio.spirit.core.VolumeKeyHelper;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.util.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用生命周期：记录存活的 Activity，用于关闭全部页面和退出应用
 */
public class AppLifecycle implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppLifecycle";
    private static volatile AppLifecycle sInstance;

    private final List<Activity> activities = new ArrayList<Activity>();
    private Application registered = null;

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

    /**
     * 在 Application.onCreate 中调用一次
     */
    public synchronized void register(Application application) {
        if (registered != application) {
            application.registerActivityLifecycleCallbacks(this);
            registered = application;
        }
    }

    public void finishAllActivities() {
        List<Activity> copy;
        synchronized (this) {
            copy = new ArrayList<Activity>(activities);
        }
        Logger.log(TAG, "finishAllActivities " + copy.size());
        for (Activity activity : copy) {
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
        try {
            EngineMode.getService().stopScript();
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        VolumeKeyHelper.unregister(AppContext.getContext());
        synchronized (this) {
            activities.clear();
        }
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
