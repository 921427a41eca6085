/*
 * Stand-in for the closed script engine (com.zenvania.core.TEngineEnv): sets up the in-game
 * (in-process, mode 4) engine. It keeps the environment the app hands over and follows the game's
 * activities through the ScriptEnvironment lifecycle delegate.
 */
package com.zenvania.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenvania.apputils.ScriptEnvironment;
import com.zenvania.apputils.delegate.ActivityLifeCycleDelegate;
import com.zenvania.shellserver.utils.LogTool;

import java.util.HashMap;

public class TEngineEnv {

    private static final String TAG = "TEngineEnv";

    private static HashMap<String, String> sEnv = null;

    /**
     * @param env keys pkgName, mode, isGlobalUI
     * @return false when the package name or the mode is missing
     */
    public static synchronized boolean init(HashMap<String, String> env) {
        if (env == null || TextUtils.isEmpty(env.get("pkgName"))) {
            LogTool.log(TAG, "init failed: no pkgName");
            return false;
        }
        try {
            Integer.parseInt(env.get("mode"));
        } catch (Exception e) {
            LogTool.log(TAG, "init failed: bad mode " + env.get("mode"));
            return false;
        }
        boolean first = sEnv == null;
        sEnv = new HashMap<String, String>(env);
        if (first) {
            ScriptEnvironment.get().setActivityLifeCycleDelegate(new ActivityLifeCycleDelegate() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    LogTool.log(TAG, "activity created: " + activity.getComponentName().getClassName());
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    LogTool.log(TAG, "activity resumed: " + activity.getComponentName().getClassName());
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    LogTool.log(TAG, "activity paused: " + activity.getComponentName().getClassName());
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    LogTool.log(TAG, "activity destroyed: " + activity.getComponentName().getClassName());
                }
            });
        }
        LogTool.log(TAG, "init ok: " + sEnv);
        return true;
    }

    static synchronized boolean isInited() {
        return sEnv != null;
    }

    static synchronized int getMode() {
        return sEnv == null ? 0 : Integer.parseInt(sEnv.get("mode"));
    }
}
