/*
 * Stand-in for the closed script engine (com.zenvania.apputils.ScriptEnvironment): the delegates
 * the app registers with the engine, and the lifecycle delegate the in-game engine installs.
 */
package com.zenvania.apputils;

import com.zenvania.apputils.delegate.ActivityLifeCycleDelegate;
import com.zenvania.apputils.delegate.AppInfoDelegate;
import com.zenvania.apputils.delegate.ScreenDelegate;
import com.zenvania.apputils.delegate.WebViewDelegate;
import com.zenvania.apputils.ingame.IInGameDataProvider;

public class ScriptEnvironment {

    private static final ScriptEnvironment sInstance = new ScriptEnvironment();

    private volatile ScreenDelegate mScreenDelegate;
    private volatile AppInfoDelegate mAppInfoDelegate;
    private volatile IInGameDataProvider mInGameDataProvider;
    private volatile WebViewDelegate mWebViewDelegate;
    private volatile ActivityLifeCycleDelegate mActivityLifeCycleDelegate;

    private ScriptEnvironment() {
    }

    public static ScriptEnvironment get() {
        return sInstance;
    }

    public void setScreenDelegate(ScreenDelegate delegate) {
        mScreenDelegate = delegate;
    }

    public ScreenDelegate getScreenDelegate() {
        return mScreenDelegate;
    }

    public void setAppInfoDelegate(AppInfoDelegate delegate) {
        mAppInfoDelegate = delegate;
    }

    public AppInfoDelegate getAppInfoDelegate() {
        return mAppInfoDelegate;
    }

    public void setInGameDataProvider(IInGameDataProvider provider) {
        mInGameDataProvider = provider;
    }

    public IInGameDataProvider getInGameDataProvider() {
        return mInGameDataProvider;
    }

    /**
     * Kept for the WebViews of a script's UI; this stand-in shows no script UI.
     */
    public void setWebViewDelegate(WebViewDelegate delegate) {
        mWebViewDelegate = delegate;
    }

    public void setActivityLifeCycleDelegate(ActivityLifeCycleDelegate delegate) {
        mActivityLifeCycleDelegate = delegate;
    }

    /**
     * Null until the in-game engine was set up (TEngineEnv.init).
     */
    public ActivityLifeCycleDelegate getActivityLifeCycleDelegate() {
        return mActivityLifeCycleDelegate;
    }
}
