/*
 * Web page bridge for the floating script window; it overrides only the task-list command, which
 * opens the task list and then stops the running script.
 */
package com.veltevio.spirit.navigation;

import android.os.RemoteException;

import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.webview.WebViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class ScriptFloatWebViewJSManager extends WebViewJSManager {

    public ScriptFloatWebViewJSManager(WebViewHolder.WebViewCallback callback, String pageUrl) {
        super(callback, pageUrl);
    }

    @Override
    protected void jsCallback_jumpToTaskList(String param) {

        try {
            JSONObject jsonObject = new JSONObject(param);
            int taskTypeValue = jsonObject.getInt("taskType");
            Logger.log("ScriptFloatWebViewJSMan", "jsCallback_jumpToTaskList--taskType:" + taskTypeValue);
            // Only taskType 3 acts; other values do nothing, and JSON without an integer taskType
            // only prints a stack trace.
            switch (taskTypeValue) {
                case 3:
                    ViewJumpManager.openTaskList();
                    try {
                        // In SHELL_SERVER mode the script is stopped only while the process named
                        // with the ':script' suffix runs; otherwise the method returns once the
                        // list is open.
                        if (EngineMode.getMode() == EngineMode.Mode.SHELL_SERVER && !AppContext.isProcessRunning(AppContext.getCurrentContext(), AppContext.getProcessName() + ":script")) {
                            return;
                        }
                        EngineMode.getEngine().stopScript();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
