/*
 * Process-wide holder of the engine mode and the current game. The mode is read from preferences
 * once, when the singleton is built. setMode writes the mode back, mirrors whether it is IN_GAME
 * into StateManager, and posts ScriptModeChangedEvent only on a real change. start records the
 * game, launches its app and starts FloatWindowService; reset stops the script and returns
 * everything to defaults. The constructor also registers a ScreenShotService binder whose setPid
 * feeds getSeniorPluginTargetPid.
 */
package com.veltevio.spirit.script;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import com.veltevio.spirit.bo.GameInfo;
import com.veltevio.spirit.bo.GameRepository;
import com.veltevio.spirit.core.FloatWindowService;
import com.veltevio.spirit.cq.ScriptModeChangedEvent;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.script2.ScreenShotService;
import com.veltevio.spirit.script4.ScriptRunner;
import com.veltevio.spirit.state.StateManager;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * 脚本引擎运行模式：游戏内（4）、shell server（5）、混合（6）。
 * 保存当前模式和当前游戏，提供脚本服务（开始/停止脚本）。
 */
public class EngineMode {

    private static final String TAG = "EngineMode";
    private static final String PREF_ENGINE_MODE = "ENGINE_MODE";
    private static final Mode DEFAULT_MODE = Mode.IN_GAME;

    public enum Mode {
        IN_GAME(4),
        SHELL_SERVER(5),
        HYBRID(6);

        // 引擎的模式号
        public final int value;

        Mode(int value) {
            this.value = value;
        }
    }

    /**
     * 脚本服务（binder 形式）
     */
    public interface ScriptService {
        void startScript(int scriptId) throws RemoteException;

        void stopScript() throws RemoteException;
    }

    private static volatile EngineMode sInstance;

    private volatile Mode mode;
    private volatile GameInfo game;
    // 截屏所在进程，由 ScreenShotService 上报
    private volatile int screenShotPid = 0;

    public static EngineMode get() {
        if (sInstance == null) {
            synchronized (EngineMode.class) {
                if (sInstance == null) {
                    sInstance = new EngineMode();
                }
            }
        }
        return sInstance;
    }

    private EngineMode() {
        // Loaded only here, so the field is the source of truth afterwards; setMode keeps the
        // field and the stored preference in step.
        mode = readMode();
        // Any process that looks up this key gets a binder whose setPid stores the reported pid;
        // reset clears it back to 0.
        ServiceManager.getInstance().addService(ServiceKeys.KEY_FOR_SCREEN_SHOT_PID, new ScreenShotService.Stub() {
            @Override
            public void setPid(int pid) {
                screenShotPid = pid;
            }
        });
    }

    private static Mode readMode() {
        try {
            // A stored name matching no Mode constant makes valueOf throw, and IN_GAME is used
            // instead.
            return Mode.valueOf(PreferenceUtils.getString(PREF_ENGINE_MODE, DEFAULT_MODE.name()));
        } catch (IllegalArgumentException e) {
            return DEFAULT_MODE;
        }
    }

    public static Mode getMode() {
        return get().mode;
    }

    public static Mode current() {
        return getMode();
    }

    public static void setMode(Mode mode) {
        Logger.log(TAG, "setMode " + mode);
        // Compared before assignment; the preference and StateManager are still written when the
        // mode is unchanged.
        boolean changed = get().mode != mode;
        get().mode = mode;
        PreferenceUtils.putString(PREF_ENGINE_MODE, mode.name());
        StateManager.getInstance().setInGame(mode == Mode.IN_GAME);
        if (changed) {
            EventBus.getDefault().post(new ScriptModeChangedEvent());
        }
    }

    public static ScriptService getService() {
        return ScriptRunner.getInstance(AppContext.getContext());
    }

    public static ScriptService getEngine() {
        return getService();
    }

    /**
     * 启动游戏，并打开浮窗
     */
    public static void start(GameInfo game) {
        // A null game or an empty package name leaves the current game untouched.
        if (game == null || TextUtils.isEmpty(game.packageName)) {
            return;
        }
        Logger.log(TAG, "start " + game.packageName + " in " + getMode());
        get().game = game;
        Context context = AppContext.getContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(game.packageName);
        // The game is already stored as current at this point, even when it turns out not to be
        // installed.
        if (launch == null) {
            StateManager.getInstance().setAppInstalled(false);
            ToastUtils.show("游戏未安装");
            return;
        }
        StateManager.getInstance().setAppInstalled(true);
        // FloatWindowService.prepareStart can veto the launch; then nothing is started or
        // recorded, though the installed flag is already true.
        if (!FloatWindowService.prepareStart(game)) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
        GameRepository.getInstance().recordLaunch(game);
        // The game activity is started before the float window service, and the launch is recorded
        // only after startActivity returns.
        context.startService(new Intent(context, FloatWindowService.class));
    }

    /**
     * 停止脚本，忘记当前游戏，模式回到默认值（退出登录时）
     */
    public static void reset() {
        Logger.log(TAG, "reset");
        // A failed stop is only logged, so the state below is reset in every case.
        try {
            getService().stopScript();
        } catch (RemoteException e) {
            Logger.log(TAG, e);
        }
        EngineMode engine = get();
        engine.game = null;
        engine.screenShotPid = 0;
        // Goes through setMode, so leaving a mode other than IN_GAME also posts
        // ScriptModeChangedEvent.
        setMode(DEFAULT_MODE);
    }

    /**
     * 当前游戏的包名，没有时为 null
     */
    public static String getGamePackage() {
        GameInfo g = get().game;
        return g == null ? null : g.packageName;
    }

    /**
     * 高级插件的目标进程：当前游戏的进程，否则截屏所在进程，都没有时为 0
     */
    public int getSeniorPluginTargetPid() {
        GameInfo g = game;
        if (g != null) {
            ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo p : processes) {
                    // Only a process named exactly like the package, normally its main process,
                    // matches; the first match wins.
                    if (g.packageName.equals(p.processName)) {
                        return p.pid;
                    }
                }
            }
        }
        // Reached when there is no current game or it has no running process; the value is 0 until
        // a pid is reported.
        return screenShotPid;
    }
}
