/*
 * Stand-in for the closed script engine (com.zenvania.apputils.delegate): the in-game engine's view
 * of the game's activities, fed by the app's activity lifecycle callbacks.
 */
package com.zenvania.apputils.delegate;

import android.app.Activity;
import android.os.Bundle;

public interface ActivityLifeCycleDelegate {

    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityDestroyed(Activity activity);
}
