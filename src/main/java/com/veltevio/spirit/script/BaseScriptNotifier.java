/*
 * Turns script engine outcomes into posts on the default EventBus. A start posts
 * SCRIPT_RUN_SUCCESS, while an error, a stop and a forbidden script each post SCRIPT_RUN_END, and
 * the error and forbidden cases show a toast first. Volume key presses post
 * FloatViewEvent.VOLUME_CHANGE instead. Every method logs before acting.
 */
package com.veltevio.spirit.script;

import com.veltevio.spirit.floatbase.FloatViewEvent;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 脚本运行通知：把脚本引擎的结果变成 EventBus 事件（浮窗据此切换状态）和提示
 */
public class BaseScriptNotifier {

    private static final String TAG = "BaseScriptNotifier";

    protected static BaseScriptNotifier sInstance;

    protected BaseScriptNotifier() {
    }

    /**
     * 脚本开始运行
     */
    public void onScriptRunSuccess(int scriptId) {
        Logger.log(TAG, "onScriptRunSuccess " + scriptId);
        EventBus.getDefault().post(new ScriptEvent().setType(ScriptEvent.EventType.SCRIPT_RUN_SUCCESS));
    }

    /**
     * 脚本出错：提示后按运行结束处理
     */
    public void onScriptError(String message) {
        Logger.log(TAG, "onScriptError " + message);
        // The toast is shown before SCRIPT_RUN_END is posted; error and stop differ only in this
        // toast and in the log line.
        showToast(message);
        EventBus.getDefault().post(new ScriptEvent().setType(ScriptEvent.EventType.SCRIPT_RUN_END));
    }

    /**
     * 脚本结束或被停止
     */
    public void onScriptStop(int scriptId) {
        Logger.log(TAG, "onScriptStop " + scriptId);
        EventBus.getDefault().post(new ScriptEvent().setType(ScriptEvent.EventType.SCRIPT_RUN_END));
    }

    public void showToast(String content) {
        ToastUtils.show(content);
    }

    /**
     * 音量键
     *
     * @param up 音量加
     */
    public void onVolumeChange(boolean up) {
        Logger.log(TAG, "onVolumeChange up=" + up);
        // The up flag is only logged; the same event is posted for both keys.
        EventBus.getDefault().post(FloatViewEvent.VOLUME_CHANGE);
    }

    /**
     * 脚本被禁用：提示后按运行结束处理
     */
    public void onScriptForbidden(int scriptId) {
        Logger.log(TAG, "onScriptForbidden " + scriptId);
        showToast("该脚本已被禁止运行");
        EventBus.getDefault().post(new ScriptEvent().setType(ScriptEvent.EventType.SCRIPT_RUN_END));
    }
}
