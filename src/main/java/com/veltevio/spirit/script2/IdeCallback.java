/*
 * One method passes an event code together with an int and a string argument.
 */
package com.veltevio.spirit.script2;

import android.os.RemoteException;

/**
 * 脚本IDE回调：引擎的每个播放事件都会转发给IDE
 */
public interface IdeCallback {

    void onSendIDE(int event, int arg1, String arg2) throws RemoteException;
}
