/*
 * Keeps the context set by init() in a static field that several same-valued getters return. When
 * that context is an Application, lifecycle callbacks record activities in a list ordered by when
 * each was last created or resumed. getCurrentContext() and getActivities() read that list under
 * its lock. The package, name, channel and process helpers work from the stored context, so init()
 * must run before them.
 */
package com.veltevio.spirit.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import com.veltevio.spirit.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the application context for code that has no Context of its own, and tracks the
 * activities of the app so that the top one can be handed out.
 */
public class AppContext {

    private static final String TAG = "AppContext";

    /**
     * Null until init() runs, so every getter that returns it gives null before then.
     */
    private static Context context;

    // 按创建顺序记录的界面，最后一个为栈顶
    private static final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static void init(Context ctx) {
        // The application context is stored where one exists, so a passed-in activity is normally
        // not the one kept here.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // A repeat call with the same application returns early, so the lifecycle callbacks are
        // registered only once for it.
        if (context == app) {
            return;
        }
        context = app;
        // Debug logging follows whether the app is built debuggable.
        Logger.isDebug = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Activity tracking needs an Application; with any other context the list stays empty and
        // getCurrentContext() falls back to the stored context.
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    synchronized (activities) {
                        // Removing first keeps a single entry per activity, placed at the end of
                        // the list.
                        remove(activity);
                        activities.add(new WeakReference<>(activity));
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // 回到前台的界面移到栈顶
                    synchronized (activities) {
                        remove(activity);
                        activities.add(new WeakReference<>(activity));
                    }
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
                public void onActivityDestroyed(Activity activity) {
                    synchronized (activities) {
                        remove(activity);
                    }
                }
            });
        }
    }

    /**
     * Caller must hold the activities lock. It walks backwards so removing at i does not skip the
     * next entry, and it also drops entries whose activity has been garbage-collected.
     */
    private static void remove(Activity activity) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a == null || a == activity) {
                activities.remove(i);
            }
        }
    }

    public static Context getContext() {
        return context;
    }

    public static Context get() {
        return context;
    }

    public static Context getInstance() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    public static Context getApplicationContext() {
        return context;
    }

    /**
     * The top activity that is still alive, or the application context when there is none.
     */
    public static Context getCurrentContext() {
        synchronized (activities) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity a = activities.get(i).get();
                // Finishing activities are skipped, so a closing top screen yields the one below
                // it.
                if (a != null && !a.isFinishing()) {
                    return a;
                }
            }
        }
        return context;
    }

    /**
     * The activities that are still alive, in the order they came to the front.
     */
    public static List<Activity> getActivities() {
        List<Activity> alive = new ArrayList<>();
        synchronized (activities) {
            for (WeakReference<Activity> ref : activities) {
                Activity a = ref.get();
                if (a != null) {
                    alive.add(a);
                }
            }
        }
        return alive;
    }

    public static String getPackageName() {
        // Throws NullPointerException if init() has not run, as do getAppName, getChannel and
        // getProcessName.
        return context.getPackageName();
    }

    public static String getPkgName() {
        return getPackageName();
    }

    public static String getAppName() {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(info.loadLabel(context.getPackageManager()));
    }

    public static String getVersionName(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // A missing versionName and a failed lookup both give an empty string.
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(TAG, e);
            return "";
        }
    }

    /**
     * The channel id from the manifest meta-data CHANNEL_ID (100 when none is set), as
     * ScriptEngineUpdater reads it.
     */
    public static String getChannel() {
        int channelId = 100;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // Bundle.getInt also gives 100 when CHANNEL_ID is stored as something other than
                // an int; a value of 205 is returned as "205".
                channelId = info.metaData.getInt("CHANNEL_ID", 100);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(TAG, e);
        }
        return String.valueOf(channelId);
    }

    /**
     * Name of the process this code runs in, e.g. "com.veltevio.spirit" or "...:script".
     */
    public static String getProcessName() {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    // The running-process entry with this pid supplies the name.
                    // Application.getProcessName(), available from API 28, is the fallback when
                    // none matches or the list is unavailable.
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        return Application.getProcessName();
    }

    public static boolean isProcessRunning(Context ctx, String processName) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || processName == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Names must match exactly; a name without its ":suffix" part does not match that
            // process.
            if (processName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
