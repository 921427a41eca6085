/*
 * Runs one script at a time through the script engine. startScript marks the run active and hands
 * the engine the script file paths, login data, device id, verify URL and current EngineMode
 * value. Engine messages then arrive in RunnerListener, which starts playback, reports start,
 * stop, forbidden or failure through ScriptEventNotifier, and ends the run via finishRun.
 * stopScript either waits for the engine's stop message or, while the engine is not yet running,
 * ends the run itself. Script UI intents map run and stop commands onto the same two methods.
 */
package com.veltevio.spirit.script4;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.fenbevik.engine.IScriptEngineRunner;
import com.veltevio.spirit.agreement.ServerUrls;
import com.fenbevik.engine.ScriptEngineRunnerListener;
import com.fenbevik.engine.ScriptEngineRunnerParam;
import com.fenbevik.engine.ScriptEngineRunnerProxy;
import com.veltevio.spirit.control.ScriptController;
import com.veltevio.spirit.core.FloatWindowService;
import com.veltevio.spirit.core.VolumeKeyHelper;
import com.veltevio.spirit.floatview.ScriptEventNotifier;
import com.veltevio.spirit.launcher.AppLauncher;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.user.model.UserInfo;
import com.veltevio.user.model.UserSession;

import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;

/**
 * 脚本运行器：按当前引擎模式通过脚本引擎运行脚本，把引擎消息转成脚本事件（ScriptEventNotifier）。
 * 网络脚本（id 大于 0）先由引擎向校验服务器（许可证服务器）申请授权；id 小于等于 0 的本地脚本直接运行。
 */
public class ScriptRunner implements EngineMode.ScriptService, ScriptController.Runner {

    private static final String TAG = "ScriptRunner";

    // 脚本UI广播：脚本自己的界面或IDE要求运行/停止脚本，extra "command" 为 "run"（带 "script_id"）或 "stop"
    public static final String ACTION_SCRIPT_UI_ALT = "com.veltevio.spirit.action.SCRIPT_UI_ALT";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_SCRIPT_ID = "script_id";

    // 测试模式：引擎每次启动都从 assets 重新安装，引擎初始化失败时试连 shell 服务
    public static boolean enabled = false;
    // 产品类型，决定引擎上报的产品号
    public static int productType = 0;

    private static volatile ScriptRunner sInstance;

    private final Context context;
    private final IScriptEngineRunner engine;
    private final RunnerListener listener;

    // 当前脚本，以及它是否已开始且尚未结束
    private volatile int scriptId = 0;
    /**
     * Guarded by this for the check-and-set in startScript and finishRun, and volatile for the
     * unsynchronized reads in stopScript and the listener. scriptId keeps the last id after a run
     * ends.
     */
    private volatile boolean active = false;

    public static ScriptRunner getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ScriptRunner.class) {
                if (sInstance == null) {
                    sInstance = new ScriptRunner(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private ScriptRunner(Context context) {
        this.context = context;
        this.engine = ScriptEngineRunnerProxy.newInstance(context);
        this.engine.setService(context);
        this.listener = new RunnerListener(context);
    }

    private static File getScriptDir() {
        return new File(AppContext.getContext().getFilesDir(), "scripts");
    }

    public static String getScriptPath(int scriptId) {
        return new File(getScriptDir(), scriptId + ".script").getPath();
    }

    public static String getSmallScriptPath(int scriptId) {
        return new File(getScriptDir(), scriptId + ".small.script").getPath();
    }

    /**
     * 已加载的引擎版本，未创建运行器时为空
     */
    public static String getEngineVersion() {
        ScriptRunner runner = sInstance;
        return runner == null ? "" : runner.engine.getEngineVersion();
    }

    /**
     * 删除已下载的脚本文件（换号登录后）
     */
    public void clearScriptCache() {
        File[] files = getScriptDir().listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                // Only plain files directly in the scripts folder are deleted; subfolders stay. A
                // missing folder makes listFiles return null, and nothing is deleted.
                if (file.isFile() && file.delete()) {
                    count++;
                }
            }
        }
        Logger.log(TAG, "clearScriptCache, deleted " + count);
    }

    @Override
    public void startScript(int id) {
        // The check and the set happen under one lock, so two concurrent starts cannot both pass;
        // a second start while active is only logged, not queued.
        synchronized (this) {
            if (active) {
                Logger.log(TAG, "startScript " + id + " ignored, script " + scriptId + " is running");
                return;
            }
            active = true;
            scriptId = id;
        }
        ScriptEngineRunnerParam param = new ScriptEngineRunnerParam(id, getScriptPath(id));
        // The small script file is optional and is passed only when it exists on disk.
        if (new File(getSmallScriptPath(id)).isFile()) {
            param.setSmallFilePath(getSmallScriptPath(id));
        }
        UserInfo user = UserSession.getLoginInfo();
        // Without a login, uin 0, an empty token and the JSON from userInfoBytes with empty fields
        // are sent.
        param.setUser(userInfoBytes(user), user == null ? 0 : user.getUin(), user == null ? "" : user.token, getPcid());
        engine.setVerifyUrl(ServerUrls.url(ServerUrls.PATH_ENGINE_VERIFY));
        Logger.log(TAG, "startScript " + id + ", mode=" + EngineMode.getMode());
        // Results come back as messages to listener rather than as a return value.
        engine.doGentRoot(listener, param, EngineMode.getMode().value, FloatWindowService.class);
    }

    @Override
    public void stopScript() {
        if (!active) {
            Logger.log(TAG, "stopScript: nothing runs");
            return;
        }
        // Sampled before doStop, so the branch below reflects whether playback had begun when the
        // stop was requested.
        boolean running = engine.isRunning();
        // 引擎停止后回调 308
        engine.doStop();
        if (!running) {
            // 还在连接引擎：结束这次运行，之后才开始的播放会被停掉（见 307）
            finishRun();
            // When playback had begun, the stop is reported later by the 308 or 309 branch
            // instead, once finishRun succeeds there.
            ScriptEventNotifier.getInstance().onScriptStop(scriptId);
        }
    }

    @Override
    public void pause() {
        Logger.log(TAG, "pause, active=" + active);
        engine.doPause();
    }

    @Override
    public void resume() {
        Logger.log(TAG, "resume, active=" + active);
        engine.doContinue();
    }

    /**
     * @return true when this call ended the run
     */
    private boolean finishRun() {
        // Only the first caller per run gets true, so the listener branches and fail report an end
        // only if nothing else ended the run first.
        synchronized (this) {
            if (!active) {
                return false;
            }
            active = false;
        }
        // Volume keys are released outside the lock, matching the register call made on message
        // 307.
        VolumeKeyHelper.unregister(context);
        return true;
    }

    private void fail(String message) {
        // A failure after the run has already ended shows no toast and posts no event.
        if (finishRun()) {
            ScriptEventNotifier.getInstance().onScriptError(message);
        }
    }

    private static byte[] userInfoBytes(UserInfo user) {
        JSONObject json = new JSONObject();
        try {
            json.put("uin", user == null ? 0 : user.getUin());
            json.put("user_name", user == null ? "" : user.getUserName());
            json.put("package", AppContext.getContext().getPackageName());
            // Any exception, including a JSON error, yields an empty array instead of failing the
            // start.
            return json.toString().getBytes("UTF-8");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private long getPcid() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // ANDROID_ID is parsed as hex and longValue keeps the low 64 bits, so a 16-digit id
            // with its top bit set becomes negative. For example, "1f" gives 31, and null or empty
            // gives 0.
            return TextUtils.isEmpty(androidId) ? 0 : new BigInteger(androidId, 16).longValue();
        } catch (NumberFormatException e) {
            // Non-hex ids fall back to their String hashCode, masked into the unsigned 32-bit
            // range 0 to 4294967295.
            return androidId.hashCode() & 0xffffffffL;
        }
    }

    private static String arg(Object[] args, int index) {
        // Missing positions give an empty string, and a null element becomes the text null.
        return args != null && args.length > index ? String.valueOf(args[index]) : "";
    }

    /**
     * 引擎消息（在主线程）
     */
    private class RunnerListener extends ScriptEngineRunnerListener<Object> {

        RunnerListener(Context context) {
            super(context, true);
        }

        @Override
        public void onCallback(int msg, OnCallbackListener callbackListener, Object... args) {
            Logger.log(TAG, "engine msg " + msg + ", active=" + active);
            // Unlisted messages only log; 211 and 212 show a toast but leave the run active.
            switch (msg) {
                case 116:
                    Logger.log(TAG, "connecting engine for " + arg(args, 0));
                    break;
                case 7:
                    Logger.log(TAG, "engine runs the script");
                    break;
                case 1:
                    // 网络脚本已就绪
                    if (active) {
                        // Playback is requested only while the run is still active, so a stop
                        // during preparation prevents it.
                        engine.doRun();
                    }
                    break;
                case 214:
                case 210:
                    Logger.log(TAG, "verify answered " + msg + " " + arg(args, 0));
                    break;
                case 310:
                    Logger.log(TAG, "script restarted");
                    break;
                case 311:
                    // The first argument is passed on as text to AppLauncher.launch.
                    AppLauncher.launch(arg(args, 0));
                    break;
                case 211:
                case 212:
                    ScriptEventNotifier.getInstance().showToast("触控服务异常（" + msg + "）");
                    break;
                case 307:
                    if (!active) {
                        // 连接期间已被停止
                        engine.doStop();
                        break;
                    }
                    // Volume keys are registered only for an active run and are released again by
                    // finishRun.
                    VolumeKeyHelper.register(context);
                    ScriptEventNotifier.getInstance().onScriptRunSuccess(scriptId);
                    break;
                case 308:
                case 309:
                    // A false result means an earlier path already ended and reported the run, so
                    // no second stop event is posted.
                    if (finishRun()) {
                        ScriptEventNotifier.getInstance().onScriptStop(scriptId);
                    }
                    break;
                // Ends the run like a stop but reports it through onScriptForbidden.
                case 215:
                    if (finishRun()) {
                        ScriptEventNotifier.getInstance().onScriptForbidden(scriptId);
                    }
                    break;
                // Each case from here to the default ends the run through fail, which reports the
                // text as an error at most once.
                case 312:
                    fail("心跳校验失败，脚本已停止");
                    break;
                case 117:
                    fail("脚本引擎初始化失败");
                    break;
                case 13:
                    fail("脚本服务连接失败");
                    break;
                case 14:
                    fail("网络异常，脚本校验失败");
                    break;
                case 202:
                    fail("脚本类型错误");
                    break;
                case 203:
                    fail("脚本文件不存在");
                    break;
                case 205:
                    fail("脚本校验未通过：" + arg(args, 2));
                    break;
                case 206:
                    fail("该脚本需要购买后才能运行");
                    break;
                case 207:
                    fail("脚本引擎错误" + (args != null && args.length > 0 ? "（" + args[0] + "）" : ""));
                    break;
                case 208:
                    fail("脚本引擎错误：" + arg(args, 0));
                    break;
                case 213:
                    fail("脚本已下架");
                    break;
                case 305:
                    fail("脚本运行出错：" + arg(args, 0));
                    break;
                case 306:
                    fail("脚本运行异常");
                    break;
                default:
                    Logger.log(TAG, "unknown engine msg " + msg);
                    break;
            }
        }

        @Override
        public void onCallback(Intent data) {
            String command = data.getStringExtra(EXTRA_COMMAND);
            Logger.log(TAG, "script ui command " + command);
            if ("stop".equals(command)) {
                stopScript();
            } else if ("run".equals(command)) {
                // Without a script_id extra, the last started id is reused; startScript ignores a
                // run command while a run is active.
                startScript(data.getIntExtra(EXTRA_SCRIPT_ID, scriptId));
            }
        }
    }
}
