/*
 * Registers one instance with the Application and forwards activity lifecycle steps to a single
 * ComponentDelegate. Pre callbacks go to its before methods and post callbacks to its after
 * methods. The plain on* callbacks, started, stopped and save-state are left empty. The platform
 * only calls the pre and post callbacks on API 29 and later, so on older systems the delegate
 * receives no activity events, only onApplicationCreated.
 */
package com.veltevio.spirit.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.veltevio.spirit.delegate.ComponentDelegate;
import com.veltevio.spirit.log.Logger;

/**
 * 把应用的 Activity 生命周期（API 29 起的 pre/post 回调）交给一个 ComponentDelegate：
 * pre 对应 before，post 对应 after。install 时报应用已创建。
 */
public class ComponentLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ComponentLifecycle";

    private final ComponentDelegate delegate;

    private ComponentLifecycleCallbacks(ComponentDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * 在 Application.onCreate 中调用
     */
    public static void install(Application application, ComponentDelegate delegate) {
        // Registration comes before onApplicationCreated, so the callbacks are in place by the
        // time the delegate hears that the app was created.
        application.registerActivityLifecycleCallbacks(new ComponentLifecycleCallbacks(delegate));
        Logger.log(TAG, "install " + delegate.getClass().getSimpleName());
        delegate.onApplicationCreated(application);
    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        // beforeActivityCreate runs ahead of handleIntent, and both run before the activity's own
        // onCreate. The intent is forwarded only when the activity has one.
        delegate.beforeActivityCreate(activity);
        if (activity.getIntent() != null) {
            delegate.handleIntent(activity.getIntent());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        // Runs once the activity's onCreate has returned, so its views and fields set there are
        // available to the delegate.
        delegate.afterActivityCreate(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPreResumed(Activity activity) {
        // Paired with afterActivityResume; the activity's onResume runs between the two calls.
        delegate.beforeActivityResume(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        delegate.afterActivityResume(activity);
    }

    @Override
    public void onActivityPrePaused(Activity activity) {
        delegate.beforeActivityPause(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityPostPaused(Activity activity) {
        delegate.afterActivityPause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityPreDestroyed(Activity activity) {
        // Runs before the activity's onDestroy, while it can still be inspected;
        // afterActivityDestroy follows once onDestroy has returned.
        delegate.beforeActivityDestroy(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPostDestroyed(Activity activity) {
        delegate.afterActivityDestroy(activity);
    }
}
