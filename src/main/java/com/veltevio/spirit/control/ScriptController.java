/*
 * Hands out the current script runner as a Runner, so callers can pause and resume it without
 * knowing ScriptRunner. The controller itself is a lazily created, double-checked singleton.
 */
package com.veltevio.spirit.control;

import com.veltevio.spirit.script4.ScriptRunner;
import com.veltevio.spirit.util.AppContext;

/**
 * 脚本控制：取得当前脚本运行器，用于暂停、继续脚本（如跳转微信支付期间）
 */
public class ScriptController {

    private static volatile ScriptController sInstance;

    /**
     * 可暂停的脚本运行器
     */
    public interface Runner {
        void pause();

        void resume();
    }

    public static ScriptController getInstance() {
        if (sInstance == null) {
            synchronized (ScriptController.class) {
                if (sInstance == null) {
                    sInstance = new ScriptController();
                }
            }
        }
        return sInstance;
    }

    private ScriptController() {
    }

    /**
     * Asks ScriptRunner.getInstance with the app context on every call; nothing is cached in this
     * class.
     */
    public Runner getRunner() {
        return ScriptRunner.getInstance(AppContext.getContext());
    }
}
