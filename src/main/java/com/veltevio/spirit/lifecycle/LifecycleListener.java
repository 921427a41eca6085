/*
 * Callbacks for the application events and the before and after activity events that
 * LifecycleDispatcher passes on. None has a default body, so an implementer must write all of
 * them.
 */
package com.veltevio.spirit.lifecycle;

import android.app.Activity;
import android.app.Application;

public interface LifecycleListener {
    void beforeActivityCreated(Activity activity);

    void applicationCreated(Application application);

    void beforeActivityResumed(Activity activity);

    void applicationTerminated(Application application);

    void beforeActivityPaused(Activity activity);

    void beforeActivityDestroyed(Activity activity);

    void afterActivityCreated(Activity activity);

    void afterActivityResumed(Activity activity);

    void afterActivityPaused(Activity activity);

    void afterActivityDestroyed(Activity activity);
}
