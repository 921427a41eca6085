/*
 * Declares the operations a script engine runner offers: environment and shell setup, run, pause,
 * continue and stop control, feedback and IDE callbacks, view visibility, screenshots, and the
 * feedback, heartbeat and verify URLs. ScriptEngineRunnerProxy.newInstance returns an instance of
 * this type.
 */
package com.fenbevik.engine;

import android.content.Context;

import com.veltevio.spirit.script2.IdeCallback;
import com.veltevio.spirit.script2.ImageCallback;
import com.veltevio.spirit.script4.ScriptCallback;

public interface IScriptEngineRunner {
    void init();
    void setService(Context context);

    void engineEnvInit(int init_state);
    void releaseScript();
    void doRun();
    void doPause();
    void doContinue();
    void doStop();
    boolean isRunning();
    void setCopyResultText(String op, String content);
    void doFeedback(int msg, int subMsg, String msgData, byte[] imgData, long logtime, String feedbackUrl, int isPost);
    boolean ShellEnvInit(Class<?> mainClass, int mode,String jarPath);
    /**
     * This overload takes no jarPath, unlike the three-argument form above.
     */
    boolean ShellEnvInit(Class<?> mainClass, int mode);
    void setFeedbackUrl(String url);

    void doGentRoot(ScriptCallback callback, ScriptEngineRunnerParam param, int mode, Class<?> runScriptClass);

    void doGentRoot_2Mode(ScriptCallback callback, ScriptEngineRunnerParam param, int mode, Class<?> runScriptClass);

    String getEngineVersion();

    /**
     * The payment activity calls hideAllView before leaving for the other app and showAllView in
     * onDestroy, so the two are used as a pair.
     */
    void hideAllView();

    void showAllView();

    void restartServiceContinueRunScript(ScriptEngineRunnerListener scriptEngineRunnerListener, Class<?> serviceClass, int mode);

    void sendCallbackToIDE(IdeCallback ideCallback);

    void takeScreenShot(String path, int mode, ImageCallback callback);

    void setHeartBreakUrl(String url);

    String getHeatBreakUrl();

    void setVerifyUrl(String url);
}
