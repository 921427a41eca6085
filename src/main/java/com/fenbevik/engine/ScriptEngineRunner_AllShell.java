/*
 * Runs a script through an engine connection held in mShellClient, either a shell-server
 * ShellClient or an in-process TEngineAdapter, chosen by engine mode. The constructor installs
 * screen, app-info, in-game data and WebView delegates on the shared ScriptEnvironment and builds
 * an init callback and a play callback that turn engine events into numeric codes sent to
 * mListener. doGentRoot_2Mode stores the listener and script parameters, then on a background
 * thread handshakes with ShellConnectCenter, prepares the environment and calls doPlayScript,
 * which creates or re-initializes the client and starts local scripts at once. Many terminal
 * engine events call reset, which goes through doStop to detach and stop the current client. URLs
 * set through the setters collect in mHosts, which is handed to each client built afterwards.
 */
package com.fenbevik.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.WebView;

import com.veltevio.spirit.proto.PlatformTypes;
import com.veltevio.spirit.web.WebViewJsBridge;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.net.PlatformManager;
import com.veltevio.spirit.script2.IdeCallback;
import com.veltevio.spirit.script2.ImageCallback;
import com.veltevio.spirit.core.FloatWindowService;
import com.veltevio.spirit.settings.SettingsStore;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.ScreenUtils;
import com.veltevio.spirit.helper.FileChooserUtils;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.shell.ShellConnectCenter;
import com.veltevio.spirit.script4.ScriptCallback;
import com.veltevio.spirit.script4.ScriptEngineUpdater;
import com.veltevio.spirit.script4.ScriptRunner;
import com.veltevio.spirit.script3.AppBootstrap;
import com.veltevio.spirit.ingame.InGameDataProvider;
import com.zenvania.apputils.ContextFinder;
import com.zenvania.apputils.ScriptEnvironment;
import com.zenvania.apputils.ShellClient;
import com.zenvania.apputils.ShellClientEnv;
import com.zenvania.apputils.delegate.AppInfoDelegate;
import com.zenvania.apputils.delegate.ScreenDelegate;
import com.zenvania.apputils.delegate.WebViewDelegate;
import com.zenvania.core.ITEngineAdapter;
import com.zenvania.core.ITEngineCallback;
import com.zenvania.core.TEngineAdapter;
import com.zenvania.core.TEngineEnv;
import com.zenvania.core.TEngineHost;
import com.zenvania.core.TEngineHostConfig;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Script engine runner that routes run, stop, screenshot and IDE traffic through one engine
 * connection and reports progress to a ScriptCallback as integer codes.
 */
public class ScriptEngineRunner_AllShell implements IScriptEngineRunner {

    private static final String TAG = "ScriptEngineRunner_AllShell";
    /**
     * Shared instance created lazily by getInstance; getNewInstance ignores it and always builds a
     * separate runner.
     */
    private static IScriptEngineRunner mInstance = null;
    /**
     * Main class name given to ShellClientEnv.init; it is static, so ShellEnvInit overwriting it
     * changes the value for every runner instance.
     */
    public static String SERVER_CLASS = "com.AScriptShellServerMain";
    /**
     * True when the script id is zero or negative; it decides whether doPlayScript runs at once
     * and whether doRun uses runLocal or a network run.
     */
    private boolean mIsLocalScript;
    /**
     * Target of every dispatchCallback call; the engine callbacks use it without a null check, so
     * it must be set before a client can raise events.
     */
    private ScriptCallback mListener;
    /**
     * Parameters of the script being run; doRun reads its id and paths, so it must be set first.
     */
    private ScriptEngineRunnerParam mScriptParam;
    /**
     * When non-null, receives every play event before local handling; set or cleared through
     * sendCallbackToIDE.
     */
    private IdeCallback mIDECallback;

    /**
     * Built once in the constructor and passed to every client this runner creates, so all
     * connections report into the same handlers.
     */
    private ITEngineCallback mInitCallback;
    private ITEngineCallback mPlayCallback;

    /**
     * Current engine connection; null means none, and doStop sets it back to null before stopping
     * the old one.
     */
    private ITEngineAdapter mShellClient = null;
    // 游戏内模式的界面生命周期转发只注册一次
    private static boolean sLifecycleRegistered = false;
    /**
     * Host URLs keyed by TEngineHost constants; the same map object is passed to each ShellClient
     * and TEngineAdapter built here.
     */
    private HashMap<String, String> mHosts;

    private ScriptEngineRunner_AllShell(Context context) {
        Logger.log(TAG, "ScriptEngineRunner_AllShell");
        this.mHosts = new HashMap();

        // Starts with the application context as the token context; setService can replace it
        // later.
        ContextFinder.setTokenContext(AppContext.get());
        // Only an Application context is registered as the virtual-app application; other context
        // types skip this step.
        if (context instanceof Application) {
            ContextFinder.setVirtualAppApplication((Application) context);
        }

        ScriptEnvironment.get().setScreenDelegate(
                new ScreenDelegate() {
                    // Reads ScreenUtils on each call, so the engine gets the current width and
                    // height rather than a cached size.
                    @Override
                    public Point getScreenSize() {
                        Point point = new Point();
                        point.x = ScreenUtils.getWidth();
                        point.y = ScreenUtils.getHeight();
                        Logger.log(TAG, "getScreenSize invoke from engine " + point);
                        return point;
                    }
                });
        ScriptEnvironment.get().setAppInfoDelegate(
                new AppInfoDelegate() {

                    @Override
                    public int getPidForSeniorPlugin() {
                        // Falls back to pid 0 when EngineMode throws while reading the senior
                        // plugin target pid.
                        int id = 0;
                        try {
                            id = EngineMode.get().getSeniorPluginTargetPid();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return id;
                    }
                });

        ScriptEnvironment.get().setInGameDataProvider(InGameDataProvider.getInstance());

        ScriptEnvironment.get().setWebViewDelegate(
                new WebViewDelegate() {
                    @Override
                    public void onWebViewCreate(final WebView webView) {
                        // Unmatched platform types keep the empty token, so the agent still gains
                        // a trailing space, e.g. "UA" becomes "UA ".
                        String appendUA = "";
                        if (PlatformManager.getInstance().getPlatformType() == PlatformTypes.PlatformType.PI_Coolplay) {
                            appendUA = "coolplay";
                        } else if (PlatformManager.getInstance().getPlatformType() == PlatformTypes.PlatformType.PI_XXGameAssistant) {
                            appendUA = "alnoVo";
                        } else if (PlatformManager.getInstance().getPlatformType() == PlatformTypes.PlatformType.PI_XX_SPIRIT) {
                            appendUA = "spirit";
                        }
                        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + appendUA);
                        // Bridge whose close action calls onClose on the WebView by reflection;
                        // getDeclaredMethod only looks at the WebView's own runtime class, and any
                        // failure is just printed.
                        WebViewJsBridge webViewJsBridge = new WebViewJsBridge() {
                            @Override
                            protected void jsCallback_closeWebView() {
                                try {
                                    Method onClose = webView.getClass().getDeclaredMethod("onClose");
                                    onClose.invoke(webView);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        webViewJsBridge.forJsCallback(webView);
                    }
                });

        // Must run in the constructor because every client creation path passes mInitCallback and
        // mPlayCallback.
        initTEngineCallback();
    }

    /**
     * The context argument matters only on the first call; later calls return the existing runner
     * unchanged.
     */
    public static IScriptEngineRunner getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ScriptEngineRunner_AllShell(context);
        }
        return mInstance;
    }

    /**
     * Runs the full constructor again, including the delegate setup on ScriptEnvironment.get().
     */
    public static IScriptEngineRunner getNewInstance(Context context) {
        return new ScriptEngineRunner_AllShell(context);
    }

    private void reset() {
        // Terminal engine events end here, which detaches and stops the current connection through
        // doStop.
        Logger.log(TAG, "reset");
        doStop();
    }

    private void deleteScriptFile() {
        Logger.log(TAG, "deleteScriptFile");

        // Cached files are removed only for network scripts with id above zero; local scripts and
        // a missing parameter set leave files in place.
        int scriptId = mScriptParam != null ? mScriptParam.getId() : 0;
        if (scriptId > 0) {
            FileChooserUtils.deleteFile(ScriptRunner.getScriptPath(scriptId));
            FileChooserUtils.deleteFile(ScriptRunner.getSmallScriptPath(scriptId));
        }
    }

    /**
     * 初始化引擎回调
     */
    private void initTEngineCallback() {
        // init callback
        mInitCallback = new ITEngineCallback() {
            @Override
            public int OnCallback(int type, int code, String message) {
                // Every branch reports to mListener and the handler always returns 0; all types
                // except 4 and 11 end with reset.
                LogEngineCallbackUtil.logInitCallback(type, code, message);
                switch (type) {
                    case 0:
                        mListener.dispatchCallback(14);
                        reset();
                        break;
                    case 2:
                        // Codes 1001 and 1002 map to 13, any other code is forwarded with 207,
                        // e.g. type 2 code 500 dispatches (207, 500) and then resets.
                        if (code != 1001 && code != 1002) {
                            mListener.dispatchCallback(207, code);
                        } else {
                            mListener.dispatchCallback(13);
                        }
                        reset();
                        break;
                    case 3:
                        mListener.dispatchCallback(203);
                        reset();
                        break;
                    case 4:
                        // Reports 214 with the code followed by 210, and keeps the connection
                        // since no reset follows.
                        mListener.dispatchCallback(214, code);
                        mListener.dispatchCallback(210);
                        break;
                    case 5:
                        // Types 5, 7 and 12 delete the cached script files before reporting, so a
                        // later run needs the files again.
                        deleteScriptFile();
                        mListener.dispatchCallback(202, type, code, message);
                        reset();
                        break;
                    case 7:
                        deleteScriptFile();
                        mListener.dispatchCallback(205, type, code, message);
                        reset();
                        break;
                    case 8:
                        mListener.dispatchCallback(210);
                        mListener.dispatchCallback(206);
                        reset();
                        break;
                    case 9:
                        mListener.dispatchCallback(213);
                        reset();
                        break;
                    case 10:
                        mListener.dispatchCallback(207);
                        reset();
                        break;
                    case 11:
                        // Code 2 maps to 212, code 3 to 211, any other code is forwarded with 207;
                        // this type keeps the connection alive.
                        if (code == 2) {
                            mListener.dispatchCallback(212);
                        } else if (code == 3) {
                            mListener.dispatchCallback(211);
                        } else {
                            mListener.dispatchCallback(207, code);
                        }
                        break;
                    case 12:
                        deleteScriptFile();
                        mListener.dispatchCallback(215);
                        reset();
                        break;
                    default:
                        // Unknown types pass the engine message along with 208 and stop the
                        // connection.
                        mListener.dispatchCallback(208, message);
                        reset();
                        break;
                }
                return 0;
            }
        };

        // run callback
        mPlayCallback = new ITEngineCallback() {
            @Override
            public int OnCallback(int type, int code, String message) {
                LogEngineCallbackUtil.logPlayCallback(type, code, message);
                try {
                    // Forwarding to the IDE comes first for every event type, and a
                    // RemoteException is only printed so local handling still runs.
                    Logger.log(TAG, "mIDECallback in ITEngineCallback : " + mIDECallback);
                    if (mIDECallback != null) {
                        Logger.log(TAG, String.format("sendIDE, event=%d, arg1=%d, arg2=%s", type, code, message));
                        mIDECallback.onSendIDE(type, code, message);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                switch (type) {
                    // Types 11 and 13 are forwarded to the IDE only and cause no listener event.
                    case 11:
                    case 13:
                        break;
                    case 1:
                    case 2:
                        // Types 1 and 2 delete the cached files and report 305 with the message
                        // but leave the connection running.
                        deleteScriptFile();
                        mListener.dispatchCallback(305, message);
                        break;
                    case 3:
                        // Reports the running script id, or 0 when no parameters were set.
                        mListener.dispatchCallback(307, mScriptParam != null ? mScriptParam.getId() : 0);
                        break;
                    case 4:
                    case 8:
                        // Types 4 and 8 both report 309 and stop the connection.
                        mListener.dispatchCallback(309);
                        reset();
                        break;
                    case 5:
                        mListener.dispatchCallback(308);
                        reset();
                        break;
                    case 6:
                        // Types 6 and 9 only report; no reset follows either.
                        mListener.dispatchCallback(310);
                        break;
                    case 9:
                        mListener.dispatchCallback(311, message);
                        break;
                    case 50:
                        // Type 50 forwards its code with 312 and then stops the connection.
                        mListener.dispatchCallback(312, code);
                        reset();
                        break;
                    default:
                        // Any other play event is treated as a failure: cached files are removed,
                        // 306 is reported and the connection stopped.
                        deleteScriptFile();
                        mListener.dispatchCallback(306);
                        reset();
                        break;
                }
                return 0;
            }
        };

    }

    /**
     * 在核心运行过程中重启service后，继续运行脚本
     */
    @Override
    public void restartServiceContinueRunScript(ScriptEngineRunnerListener listener, Class<?> runScriptClass, int mode) {
        Logger.log(TAG, "restartServiceContinueRunScript");
        // A null listener returns before any state changes.
        if (listener == null) {
            return;
        }
        mListener = listener;

        boolean sRoot = false;
        // Modes 1001 and 1002 choose root directly, 1002 meaning root; any other mode reuses the
        // flag saved by the last successful handshake, defaulting to true.
        if (mode == 1001 || mode == 1002) {
            sRoot = (mode == 1002);
        } else {
            SettingsStore preference = new SettingsStore(AppContext.get()
                    .getApplicationContext());
            sRoot = preference.getBoolean("all_shell_both_is_root", true);
        }
        Logger.log(TAG, "restartServiceContinueRunScript sRoot = " + sRoot);
        ShellClientEnv.init(SERVER_CLASS, ScriptEngineUpdater.getShellJarPath(), sRoot);
        // Always builds a new ShellClient named after runScriptClass and assigns it to
        // mShellClient, then calls init(false).
        mShellClient = new ShellClient(runScriptClass.getCanonicalName(), mHosts, getTEngineProductId(), sRoot, mInitCallback,
                mPlayCallback);
        Logger.log(TAG, "restartServiceContinueRunScript， ShellClient init()");
        mShellClient.init(false);
    }

    /**
     * 截屏
     *
     * @param strPath
     * @param mode
     * @param imageCallback
     */
    @Override
    public void takeScreenShot(String strPath, int mode, ImageCallback imageCallback) {
        Logger.log(TAG, "mShellClient : " + mShellClient);
        // With a client, the callback gets true once the screenshot call returns; the result of
        // the capture itself is not checked.
        if (mShellClient != null) {
            ((ShellClient) mShellClient).takeScreenShot(strPath, mode);
            try {
                imageCallback.onSendImage(strPath, true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Without a client, failure is reported and init is called so a connection exists
                // for the next request.
                imageCallback.onSendImage(strPath, false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            init();
        }
    }

    @Override
    public void sendCallbackToIDE(IdeCallback ideCallback) {
        Logger.log(TAG, "mIDECallback in AllShell: " + ideCallback);
        // A null argument stops IDE forwarding in the play callback.
        this.mIDECallback = ideCallback;
    }

    @Override
    public void init() {
        // Uses SHELL_SERVER unless the global engine mode is HYBRID.
        int mode = EngineMode.Mode.SHELL_SERVER.value;
        if (EngineMode.getMode() == EngineMode.Mode.HYBRID) {
            mode = EngineMode.Mode.HYBRID.value;
        }

        ShellClient.setScriptEnvironmentMode(mode);
        // Starts both listener variants before the handshake so isConnected reflects a fresh
        // attempt.
        ShellConnectCenter.getInstance().startListening(true);
        ShellConnectCenter.getInstance().startListening(true, true);
        ShellConnectCenter.getInstance().handshake();
        if (ShellConnectCenter.getInstance().isConnected()) {
            // Saves whether the shell connection is root so restartServiceContinueRunScript can
            // reuse it for unknown modes.
            boolean isRoot = ShellConnectCenter.getInstance().getConnectType() == ShellConnectCenter.CONNECT_ROOT;
            new SettingsStore(AppContext.get().getApplicationContext()).putBoolean("all_shell_both_is_root", isRoot);
            Logger.log(TAG, "ShellConnectCenter has connect, isRoot=" + isRoot);
            boolean envInit = initTengineEnv(mode, isRoot);
            Logger.log(TAG, "envInit = " + envInit);
            // A new client gets init(true) while an existing one is re-initialized with
            // init(false); here the client is built even if envInit is false.
            if (mShellClient == null) {
                mShellClient = new ShellClient(FloatWindowService.class.getCanonicalName(), mHosts, getTEngineProductId(), isRoot, mInitCallback,
                        mPlayCallback);
                mShellClient.init(true);
            } else {
                mShellClient.init(false);
            }
        } else {
            Logger.log(TAG, "ShellConnectCenter not connect");
            // Without a connection root is assumed, and a client is created or re-initialized only
            // if the environment init succeeded.
            boolean envInit = initTengineEnv(mode, true);
            if (!envInit) {
                Logger.log(TAG, "ShellConnectCenter init fail");
            } else {
                if (mShellClient == null) {
                    mShellClient = new ShellClient(FloatWindowService.class.getCanonicalName(), mHosts, getTEngineProductId(), true, mInitCallback,
                            mPlayCallback);
                    mShellClient.init(true);
                } else {
                    mShellClient.init(false);
                }
            }
        }
    }

    /**
     * hook类生成root和无root2中。
     *
     * @param listener
     * @param scriptParam
     * @param mode
     * @param runScriptClass
     */
    @Override
    public void doGentRoot_2Mode(final ScriptCallback listener, final ScriptEngineRunnerParam scriptParam, final int mode, final Class<?> runScriptClass) {
        Logger.log(TAG, "doGentRoot_2Mode, mode = " + mode);
        // Returns silently when listener or parameters are missing, so no callback is sent in that
        // case.
        if (listener == null || scriptParam == null) {
            return;
        }
        Logger.log(TAG, "doGentRoot_2Mode：" + scriptParam.getFilePath() + " id:" + scriptParam.getId());
        // Listener, parameters and the local flag are set before the thread starts, so callbacks
        // and doRun see them.
        mListener = listener;
        mScriptParam = scriptParam;
        mIsLocalScript = (mScriptParam.getId() <= 0);
        ShellClient.setScriptEnvironmentMode(mode);
        Logger.log(TAG, "mIsLocalScript = " + mIsLocalScript);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sRoot = false;
                // In-game mode skips the handshake and runs non-root; an environment failure
                // reports 117.
                if (mode == EngineMode.Mode.IN_GAME.value) {
                    if (!initTengineEnv(mode, sRoot)) {
                        // The handshake here is diagnostic only and runs just when
                        // ScriptRunner.enabled is set; its result is logged, not used.
                        if (ScriptRunner.enabled) {
                            Logger.log(TAG, "initTengineEnv fail, test handshake");
                            ShellConnectCenter.getInstance().handshake();
                            Logger.log(TAG, "ShellConnectCenter is connect = "
                                    + ShellConnectCenter.getInstance().isConnected());
                        }
                        mListener.dispatchCallback(117);
                    } else {
                        doPlayScript(sRoot, runScriptClass, mode);
                    }
                } else {
                    ShellConnectCenter.getInstance().startListening(true);
                    ShellConnectCenter.getInstance().startListening(true, true);
                    ShellConnectCenter.getInstance().handshake();
                    if (ShellConnectCenter.getInstance().isConnected()) {
                        boolean isRoot = ShellConnectCenter.getInstance().getConnectType() == ShellConnectCenter.CONNECT_ROOT;
                        new SettingsStore(AppContext.get().getApplicationContext()).putBoolean("all_shell_both_is_root", isRoot);
                        Logger.log(TAG, "ShellConnectCenter has connect, isRoot=" + isRoot);
                        // When connected, playback proceeds even if envInit is false; only the
                        // unconnected path checks the result.
                        boolean envInit = initTengineEnv(mode, isRoot);
                        Logger.log(TAG, "envInit = " + envInit);
                        doPlayScript(isRoot, runScriptClass, mode);
                    } else {
                        Logger.log(TAG, "ShellConnectCenter not connect");
                        boolean envInit = initTengineEnv(mode, true);
                        if (!envInit) {
                            // Unconnected and environment init failed: reports 117 and plays
                            // nothing.
                            mListener.dispatchCallback(117);
                        } else {
                            doPlayScript(true, runScriptClass, mode);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 按模式创建引擎连接，本地脚本直接运行
     *
     * @param isAllShellRoot
     * @param runScriptClass
     * @param mode
     */
    private void doPlayScript(boolean isAllShellRoot, Class<?> runScriptClass, int mode) {
        Logger.log(TAG, "doPlayScript isAllShellRoot = " + isAllShellRoot);
        // Reports 116 with the script id before any connection work, so the listener sees the
        // start even if client creation fails.
        mListener.dispatchCallback(116, mScriptParam.getId());
        if (mode == EngineMode.Mode.IN_GAME.value) {
            // In-game mode always builds a fresh TEngineAdapter, replacing any current client, and
            // sets the product id before init.
            mShellClient = new TEngineAdapter(mHosts, mInitCallback, mPlayCallback);
            TEngineHostConfig.setProduct(getTEngineProductId());
            mShellClient.init(true);
        } else if (mode == EngineMode.Mode.HYBRID.value) {
            // Hybrid and shell-server modes share this logic: reuse an existing client with
            // init(false) or create one with init(true).
            if (mShellClient == null) {
                mShellClient = new ShellClient(runScriptClass.getCanonicalName(), mHosts, getTEngineProductId(), isAllShellRoot, mInitCallback,
                        mPlayCallback);
                mShellClient.init(true);
            } else {
                mShellClient.init(false);
            }
        } else if (mode == EngineMode.Mode.SHELL_SERVER.value) {
            if (mShellClient == null) {
                mShellClient = new ShellClient(runScriptClass.getCanonicalName(), mHosts, getTEngineProductId(), isAllShellRoot, mInitCallback,
                        mPlayCallback);
                mShellClient.init(true);
            } else {
                mShellClient.init(false);
            }
        }
        Logger.log(TAG, "doPlayScript ShellClient.init finish");
        // Local scripts start at once; network scripts only report 1 here and start when doRun is
        // called.
        if (mIsLocalScript) {
            doRun();
        } else {
            mListener.dispatchCallback(1);
        }
    }

    @Override
    public void doGentRoot(final ScriptCallback listener, final ScriptEngineRunnerParam scriptParam, final int mode, final Class<?> runScriptClass) {
        Logger.log(TAG, "doGentRoot");
        // Same behaviour as doGentRoot_2Mode, with all arguments passed through unchanged.
        doGentRoot_2Mode(listener, scriptParam, mode, runScriptClass);
    }

    @Override
    public void doRun() {
        Logger.log(TAG, "doRun");
        // Reports 7 before starting; mShellClient and mScriptParam must both be non-null here.
        mListener.dispatchCallback(7);
        if (mIsLocalScript) {
            mShellClient.runLocal(mScriptParam.getFilePath());
        } else {
            Logger.log(TAG, "script id " + mScriptParam.getId());
            Logger.log(TAG, "file path " + mScriptParam.getFilePath());
            Logger.log(TAG, "small file path " + mScriptParam.getSmallFilePath());
            // An empty or null small file path selects runNetwork with the pcid; otherwise
            // runNetworkXsp3 receives both paths and no pcid.
            if (TextUtils.isEmpty(mScriptParam.getSmallFilePath())) {
                mShellClient.runNetwork(mScriptParam.getUserInfoBytes(),
                        mScriptParam.getUin(),
                        mScriptParam.getLoginKey(),
                        mScriptParam.getFilePath(),
                        mScriptParam.getId(),
                        mScriptParam.getPcid()
                );
            }else{
                mShellClient.runNetworkXsp3(mScriptParam.getUserInfoBytes(),
                        mScriptParam.getUin(),
                        mScriptParam.getLoginKey(),
                        mScriptParam.getFilePath(),
                        mScriptParam.getSmallFilePath(),
                        mScriptParam.getId());
            }


        }
    }

    @Override
    public void doStop() {
        // isRunning is logged before the client is detached, so the log shows the state being
        // stopped.
        Logger.log(TAG, "doStop, isRunning=" + isRunning());
        Logger.log(TAG, "mIDECallback in doStop : " + mIDECallback);
        // 停的是此刻的连接；之后新开的脚本用新连接，不会被这里停掉
        final ITEngineAdapter shellClient = mShellClient;
        mShellClient = null;
        // Stopping happens off the calling thread, so reset called from engine callbacks does not
        // wait for the stop to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (shellClient != null) {
                    Logger.log(TAG, "shellClient stop : " + shellClient);
                    shellClient.stop();
                }
            }
        }).start();
    }

    @Override
    public boolean isRunning() {
        // False whenever no client exists, including right after doStop.
        boolean isRunning = mShellClient != null && mShellClient.isRunning();
        Logger.log(TAG, "isRunning = " + isRunning);
        return isRunning;
    }

    @Override
    public String getEngineVersion() {
        Logger.log(TAG, "getEngineVersion");
        // Version comes from ShellClientEnv, not from the current client.
        return ShellClientEnv.getVersion();
    }

    @Override
    public void doPause() {
        // Pause, continue and the view methods below only log; nothing is sent to the connection.
        Logger.log(TAG, "doPause");
    }

    @Override
    public void doContinue() {
        Logger.log(TAG, "doContinue");
    }

    @Override
    public void hideAllView() {
        Logger.log(TAG, "hideAllView");
    }

    @Override
    public void showAllView() {
        Logger.log(TAG, "showAllView");
    }

    @Override
    public void setService(Context context) {
        Logger.log(TAG, "setService");
        // Replaces the token context that the constructor set from the application context.
        ContextFinder.setTokenContext(context);
    }

    @Override
    public void setVerifyUrl(String url) {
        Logger.log(TAG, "setVerifyUrl:" + url);
        // Stored under HOST_VERIFY in the map that clients receive; the heartbeat and feedback
        // setters below work the same way.
        this.mHosts.put(TEngineHost.HOST_VERIFY, url);
    }

    @Override
    public void setHeartBreakUrl(String url) {
        Logger.log(TAG, "setHeartBreakUrl:" + url);
        this.mHosts.put(TEngineHost.HOST_HEARTBREAK, url);
    }

    @Override
    public String getHeatBreakUrl() {
        Logger.log(TAG, "getHeatBreakUrl");
        // Returns the stored heartbeat URL, or a fixed default when none has been set.
        if (this.mHosts.containsKey(TEngineHost.HOST_HEARTBREAK)) {
            return this.mHosts.get(TEngineHost.HOST_HEARTBREAK);
        } else {
            return "http://api.service.example/heartbreak";
        }
    }

    @Override
    public void setFeedbackUrl(String url) {
        Logger.log(TAG, "setFeedbackUrl:" + url);
        this.mHosts.put(TEngineHost.HOST_FEEDBACK, url);
    }

    @Override
    public void doFeedback(int xxPlatformId, int xxAppId, String imei, byte[] isp, long pcid, String configName, int root) {
        Logger.log(TAG, "doFeedback");
    }

    @Override
    public void setCopyResultText(String resultTextPath, String bgTextPath) {
        Logger.log(TAG, "setCopyResultText");
    }

    @Override
    public void releaseScript() {
        Logger.log(TAG, "releaseScript");
    }

    @Override
    public void engineEnvInit(int mode) {
        Logger.log(TAG, "engineEnvInit");
    }

    private int getTEngineProductId() {
        // Product types 1, 3, 6, 7 and 8 pass through unchanged; any other value maps to 0, e.g. 2
        // gives 0.
        switch (ScriptRunner.productType) {
            case 1:
                return 1;
            case 3:
                return 3;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            default:
                return 0;
        }
    }

    private boolean initTengineEnv(int mode, boolean sRoot) {
        // In-game mode ignores the root flag; every other mode prepares the shell server using the
        // updater's jar path.
        if (mode == EngineMode.Mode.IN_GAME.value) {
            return ShellEnvInit_inGame();
        }
        return ShellEnvInit_shellServer(sRoot, ScriptEngineUpdater.getShellJarPath());
    }

    private boolean ShellEnvInit_inGame() {
        // Uses its own host map with package name, in-game mode value and isGlobalUI "0", separate
        // from mHosts.
        HashMap<String, String> hosts = new HashMap<String, String>();
        hosts.put("pkgName", AppContext.getPkgName());
        hosts.put("mode", String.valueOf(EngineMode.Mode.IN_GAME.value));
        hosts.put("isGlobalUI", "0");
        boolean ret = false;
        try {
            ret = TEngineEnv.init(hosts);
            Logger.log(TAG, "ret = " + ret);
            // Lifecycle forwarding is registered at most once per process; the cast needs
            // AppBootstrap's context to be an Application.
            if (AppBootstrap.getAppContext() != null && !sLifecycleRegistered) {
                sLifecycleRegistered = true;
                ((Application) AppBootstrap.getAppContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        // Forwards created, resumed, paused and destroyed events only when a
                        // lifecycle delegate is set; the created event passes a null bundle.
                        if (ScriptEnvironment.get().getActivityLifeCycleDelegate() != null) {
                            ScriptEnvironment.get().getActivityLifeCycleDelegate().onActivityCreated(activity, null);
                        }
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (ScriptEnvironment.get().getActivityLifeCycleDelegate() != null) {
                            ScriptEnvironment.get().getActivityLifeCycleDelegate().onActivityResumed(activity);
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (ScriptEnvironment.get().getActivityLifeCycleDelegate() != null) {
                            ScriptEnvironment.get().getActivityLifeCycleDelegate().onActivityPaused(activity);
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        if (ScriptEnvironment.get().getActivityLifeCycleDelegate() != null) {
                            ScriptEnvironment.get().getActivityLifeCycleDelegate().onActivityDestroyed(activity);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return ret;
    }

    private boolean ShellEnvInit_shellServer(boolean isRoot, String scriptShellServerJarPath) {
        Logger.log(TAG, "ShellEnvInit_shellServer");
        boolean ret = false;
        try {
            // The last argument is true for every global mode except HYBRID; any exception yields
            // false.
            ret = ShellClientEnv.init(SERVER_CLASS, scriptShellServerJarPath, isRoot, EngineMode.getMode() != EngineMode.Mode.HYBRID);
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return ret;
    }

    @Override
    public boolean ShellEnvInit(final Class<?> mainClass, final int mode, String scriptShellServerJarPath) {
        Logger.log(TAG, "ShellEnvInit, mode = " + mode);
        // In-game mode ignores both mainClass and the jar path.
        if (mode == EngineMode.Mode.IN_GAME.value) {
            return ShellEnvInit_inGame();
        } else {
            boolean isRoot = false;
            // A null main class fails immediately without touching SERVER_CLASS.
            if (null == mainClass) {
                Logger.warn(TAG, "ShellEnvInit, null == mainclass");
                return false;
            } else {
                Logger.log(TAG, "ShellEnvInit, mainclass = " + mainClass.getCanonicalName());
                SERVER_CLASS = mainClass.getCanonicalName();
            }

            // Root is chosen only for the SHELL_SERVER mode value or 1002; every other mode runs
            // non-root.
            isRoot = mode == EngineMode.Mode.SHELL_SERVER.value || mode == 1002;
            return ShellEnvInit_shellServer(isRoot, scriptShellServerJarPath);
        }
    }

    @Override
    @Deprecated
    public boolean ShellEnvInit(Class<?> mainClass, int mode) {
        // Uses the updater's shell jar path as the server jar.
        return ShellEnvInit(mainClass, mode, ScriptEngineUpdater.getShellJarPath());
    }
}
