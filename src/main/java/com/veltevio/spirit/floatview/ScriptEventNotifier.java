/*
 * A lazily created singleton BaseScriptNotifier whose script callbacks pass through unchanged to
 * the base class.
 */
package com.veltevio.spirit.floatview;

import com.veltevio.spirit.script.BaseScriptNotifier;

public class ScriptEventNotifier extends BaseScriptNotifier {

    private ScriptEventNotifier() {
    }

    /**
     * The first null check skips locking once sInstance is set. The second check, inside the class
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static BaseScriptNotifier getInstance() {
        // 此处使用了双重校验:double check
        if (sInstance == null) {
            synchronized (ScriptEventNotifier.class) {
                if (sInstance == null) {
                    sInstance = new ScriptEventNotifier();
                }
            }
        }
        return sInstance;
    }

    /**
     * Each override below only calls the same method on BaseScriptNotifier.
     */
    @Override
    public void onScriptRunSuccess(int scriptId) {
        super.onScriptRunSuccess(scriptId);
    }

    @Override
    public void onScriptError(String message) {
        super.onScriptError(message);
    }

    @Override
    public void onScriptStop(int scriptId) {
        super.onScriptStop(scriptId);
    }

    @Override
    public void showToast(String content) {
        super.showToast(content);
    }

    @Override
    public void onVolumeChange(boolean up) {
        super.onVolumeChange(up);
    }

    @Override
    public void onScriptForbidden(int scriptId) {
        super.onScriptForbidden(scriptId);
    }
}
