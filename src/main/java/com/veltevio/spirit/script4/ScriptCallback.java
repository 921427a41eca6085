/*
 * Two entry points: numbered engine messages with varargs, and broadcast Intents.
 */
package com.veltevio.spirit.script4;

import android.content.Intent;

/**
 * 脚本引擎回调：引擎事件以消息号加参数派发，脚本UI广播以 Intent 送达
 */
public interface ScriptCallback {

    void dispatchCallback(int msg, Object... args);

    void onCallback(Intent data);
}
