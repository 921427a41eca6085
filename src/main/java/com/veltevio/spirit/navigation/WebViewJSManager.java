/*
 * Base bridge between web pages and the app: it lists the commands pages may call. Its handlers
 * open screens, show a confirm dialog or toast, set the page title, or answer authorize and logout
 * requests through the JS callback. Subclasses override single handlers, as the script float
 * window does for the task-list command.
 */
package com.veltevio.spirit.navigation;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.router.Navigator;
import com.veltevio.spirit.ui.CommonDialog;
import com.veltevio.spirit.dialog.DialogHost;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.spirit.web.WebViewJsBridge;
import com.veltevio.spirit.webview.WebViewHolder;
import com.veltevio.user.model.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewJSManager extends WebViewJsBridge {

    /**
     * Receives the title a page sets; while null, title changes are dropped.
     */
    private WebViewHolder.WebViewCallback callback;
    private String pageUrl;

    public WebViewJSManager(WebViewHolder.WebViewCallback callback, String pageUrl) {
        this.callback = callback;
        this.pageUrl = pageUrl;
    }

    @Override
    protected String[] getSupportCmds() {
        return new String[]{"query", "jumpToGiftList", "jumpToLogin", "jumpToVipWelfare", "showToast",
                "getAuthentication", "copyToClipboard", "setWebViewTitle", "openWebView", "showConfirm",
                "authorize", "logout", "openRootToolList", "jumpToTaskList", "onPayFinish", "onNotifyScriptState"
        };

    }

    @Override
    protected void jsCallback_openRootToolList() {
        Navigator.of("root_tool_list").start(AppContext.getCurrentContext());
    }

    @Override
    protected void jsCallback_openNewWebview(String url) {
    }

    /**
     * Shows an OK/Cancel dialog built from the JSON title and content and answers the page through
     * callbackId, with '0' for OK and '1' for Cancel.
     */
    @Override
    protected void jsCallback_showConfirm(String json, final String callbackId, final WebView webView) {

        try {
            JSONObject jsonObject = new JSONObject(json);
            String title = jsonObject.getString("title");
            String content = jsonObject.getString("content");
            final Activity activity;
            // Both the reference and the activity it holds are checked, since either can be null;
            // with no activity the method returns and the page gets no answer.
            if (DialogHost.getInstance().getTopActivityRef() != null && DialogHost.getInstance().getTopActivityRef().get() != null) {
                activity = DialogHost.getInstance().getTopActivityRef().get();
            } else {
                activity = null;
            }
            if (activity == null) {
                return;
            }
            final CommonDialog.DialogConfig dialogConfig = new CommonDialog.DialogConfig();
            dialogConfig.title = title;
            // Not cancelable, so back press or an outside touch cannot close the dialog without
            // one of the two answers.
            dialogConfig.cancelable = false;
            dialogConfig.positiveText = activity.getString(R.string.common_ok);
            dialogConfig.negativeText = activity.getString(R.string.common_cancel);
            dialogConfig.message = content;
            dialogConfig.positiveListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    callJSCallback_forSDK(activity, callbackId, "0", true, webView);
                }
            };
            dialogConfig.negativeListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    callJSCallback_forSDK(activity, callbackId, "1", true, webView);
                }
            };
            DialogHost.getInstance().show(100001, dialogConfig);
        } catch (Exception e) {
            Logger.log("WebViewJSManager", e);
        }

    }

    @Override
    protected void jsCallback_showToastFromWebview(String toastContent) {

        // Null or empty text shows no toast.
        if (TextUtils.isEmpty(toastContent)) {
            return;

        } else {
            ToastUtils.show(toastContent);
        }

    }

    @Override
    protected void jsCallback_setViewTitleFromWebview(String title) {

        Logger.log("WebViewJSManager_SimpleWebViewActivity", "setViewTitleFromWebview  " + System.currentTimeMillis());
        // With no callback set, the title is ignored.
        if (callback != null) {
            callback.notifyWebViewSetTitle(title);
        }
    }

    @Override
    protected void jsCallback_authorize(WebView webView, String callbackId, String param) {
        // Answers the page with getEncryptParam; the incoming param is not read.
        callJSCallback(webView, callbackId, getEncryptParam());
    }

    @Override
    protected void jsCallback_logout(String param, String callbackId, WebView webView) {
        // The session is logged out first, then the page's own param is echoed back as the
        // callback result.
        UserSession.logout();
        callJSCallback(webView, callbackId, param);
    }

    @Override
    protected void jsCallback_jumpToTaskList(String param) {

        try {
            JSONObject jsonObject = new JSONObject(param);
            // Here the task type is only parsed and logged, and case 3 does nothing; the script
            // float subclass opens the task list for it.
            int taskTypeValue = jsonObject.getInt("taskType");
            Logger.log("WebViewJSManager", "jsCallback_jumpToTaskList--taskType:" + taskTypeValue);
            switch (taskTypeValue) {
                case 3:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void jsCallback_share(String shareInfo, String callbackId, WebView webView) {

        try {
            JSONObject jsonObject = new JSONObject(shareInfo);
            // All four share fields are required: getString throws on a missing key, which lands
            // in the catch before any field is logged.
            String shareIcon = jsonObject.getString("shareIcon");
            String shareTitle = jsonObject.getString("shareTitle");
            String shareContent = jsonObject.getString("shareContent");
            String shareUrl = jsonObject.getString("shareUrl");
            Logger.log("WebViewJSManager", "ShareIconUrl:" + shareIcon);
            Logger.log("WebViewJSManager", "shareTitle:" + shareTitle);
            Logger.log("WebViewJSManager", "shareContent:" + shareContent);
            Logger.log("WebViewJSManager", "shareUrl:" + shareUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
