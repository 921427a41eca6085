/*
 * Passes application and activity lifecycle events from ComponentDelegate on to every
 * LifecycleListener added through register. The listener list is static, so every dispatcher
 * instance shares it. A listener registered after an event has fired never receives that event.
 * Each activity callback first writes a debug log line and then calls the matching listener method
 * in registration order. handleIntent does nothing.
 */
package com.veltevio.spirit.lifecycle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.veltevio.spirit.delegate.ComponentDelegate;
import com.veltevio.spirit.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class LifecycleDispatcher implements ComponentDelegate {
    /**
     * Static, so it is shared by all dispatcher instances and lasts for the life of the process.
     * Nothing here removes entries.
     */
    private static List<LifecycleListener> listeners = new ArrayList<>();

    /**
     * Appends without checking for null or duplicates, so a listener added twice is called twice
     * for each event.
     */
    public static void register(LifecycleListener listener) {
        listeners.add(listener);
    }

    /**
     * Hands the application object to each listener. Unlike the activity events, application
     * events are not logged.
     */
    @SuppressLint("PrivateApi")
    @Override
    public void onApplicationCreated(Application application) {
        for (LifecycleListener listener : listeners) {
            listener.applicationCreated(application);
        }
    }

    @Override
    public void onApplicationTerminated(Application application) {
        for (LifecycleListener listener : listeners) {
            listener.applicationTerminated(application);
        }
    }

    /**
     * Intents passed here are ignored, and no listener method receives them.
     */
    @Override
    public void handleIntent(Intent intent) {

    }

    /**
     * The eight activity events differ only in which listener method is called. All of them use
     * the same log tag, and the message names the event and the activity's toString.
     */
    @Override
    public void beforeActivityCreate(Activity activity) {
        Logger.debug("VirtualComponent", "beforeActivityCreate " + activity);
        for (LifecycleListener listener : listeners) {
            listener.beforeActivityCreated(activity);
        }
    }

    @Override
    public void beforeActivityResume(Activity activity) {
        Logger.debug("VirtualComponent", "beforeActivityResume " + activity);
        for (LifecycleListener listener : listeners) {
            listener.beforeActivityResumed(activity);
        }
    }

    @Override
    public void beforeActivityPause(Activity activity) {
        Logger.debug("VirtualComponent", "beforeActivityPause " + activity);
        for (LifecycleListener listener : listeners) {
            listener.beforeActivityPaused(activity);
        }
    }

    @Override
    public void beforeActivityDestroy(Activity activity) {
        Logger.debug("VirtualComponent", "beforeActivityDestroy " + activity);
        for (LifecycleListener listener : listeners) {
            listener.beforeActivityDestroyed(activity);
        }
    }

    @Override
    public void afterActivityCreate(Activity activity) {
        Logger.debug("VirtualComponent", "afterActivityCreate " + activity);
        for (LifecycleListener listener : listeners) {
            listener.afterActivityCreated(activity);
        }
    }

    @Override
    public void afterActivityResume(Activity activity) {
        Logger.debug("VirtualComponent", "afterActivityResume " + activity);
        for (LifecycleListener listener : listeners) {
            listener.afterActivityResumed(activity);
        }
    }

    @Override
    public void afterActivityPause(Activity activity) {
        Logger.debug("VirtualComponent", "afterActivityPause " + activity);
        for (LifecycleListener listener : listeners) {
            listener.afterActivityPaused(activity);
        }
    }

    /**
     * Logs before notifying listeners, like the other activity events, so the log entry appears
     * even when no listener is registered.
     */
    @Override
    public void afterActivityDestroy(Activity activity) {

        Logger.debug("VirtualComponent", "afterActivityDestroy " + activity);
        for (LifecycleListener listener : listeners) {
            listener.afterActivityDestroyed(activity);
        }
    }

}
