/*
 * Runs the Java side of a page-to-app channel: JsInterface.invoke receives calls on a thread owned
 * by the WebView and posts them to the main thread, where dispatch maps each command name to a
 * protected hook or answers at once. Answers go back through callJS, which builds a short script
 * that calls the page's callback function only if it exists and runs it with evaluateJavascript on
 * the main thread. Hooks use getHostContext() for navigation, titles, sharing and closing, so they
 * act on whatever context that method returns.
 */
package com.veltevio.spirit.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.veltevio.spirit.core.MainHandler;
import com.veltevio.spirit.dialog.DialogHost;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.spirit.router.Navigator;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.spirit.ui.CommonDialog;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.ClipboardUtils;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.user.model.LogoutCallback;
import com.veltevio.user.model.UserInfo;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * JS command dispatcher of a web view. forJsCallback() adds the object "spiritBridge" to the
 * page; the page calls spiritBridge.invoke(cmd, param, callbackId) and gets answers through
 * window.onSpiritBridgeCallback(callbackId, data, finished). Each command goes to a
 * jsCallback_ hook; subclasses override the hooks they handle otherwise.
 */
public class WebViewJsBridge {

    private static final String TAG = "WebViewJsBridge";

    public static final String JS_INTERFACE_NAME = "spiritBridge";
    public static final String JS_CALLBACK_NAME = "onSpiritBridgeCallback";

    /**
     * Main-looper handler used only by JsInterface to move page calls onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * This order is the order of the JSON array that query returns to the page.
     */
    private static final String[] ALL_CMDS = new String[]{"query", "jumpToLogin", "showToast",
            "copyToClipboard", "setWebViewTitle", "openWebView", "showConfirm", "openRootToolList",
            "jumpToTaskList", "onPayFinish", "onNotifyScriptState", "share", "closeWebView"};

    /**
     * The commands this page is told about ("query").
     */
    protected String[] getSupportCmds() {
        // A copy is returned, so changes by a caller do not reach the shared array.
        return ALL_CMDS.clone();
    }

    /**
     * Adds the bridge to the web view and turns JS on.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void forJsCallback(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        // Each JsInterface is bound to this web view, so answers to its calls go back to the same
        // view.
        webView.addJavascriptInterface(new JsInterface(webView), JS_INTERFACE_NAME);
    }

    /**
     * Runs one command on the main thread; false (and an error answer) for an unknown command.
     */
    public boolean dispatch(WebView webView, String cmd, String param, String callbackId) {
        Logger.log(TAG, "cmd " + cmd);
        // A null command returns false without any answer, unlike an unknown name.
        if (cmd == null) {
            return false;
        }
        switch (cmd) {
            case "query":
                // Answers with a JSON array string such as ["query","jumpToLogin",...] built from
                // getSupportCmds, so a subclass override changes what the page sees.
                callJSCallback(webView, callbackId, new JSONArray(Arrays.asList(getSupportCmds())).toString());
                return true;
            case "jumpToLogin":
                // Passes the page's current url so it can be reloaded after login; param arrives
                // as the state argument.
                jsCallback_jumpToLoginByWebview(webView.getUrl(), param, webView);
                return true;
            case "showToast":
                jsCallback_showToastFromWebview(param);
                return true;
            // getAuthentication and authorize share one hook; both it and logout reach hooks that
            // do nothing in this class.
            case "getAuthentication":
            case "authorize":
                jsCallback_authorize(webView, callbackId, param);
                return true;
            case "copyToClipboard":
                jsCallback_copyToClipboard(param);
                // Answers "0" right after the copy, whatever ClipboardUtils.copy returned.
                callJSCallback(webView, callbackId, "0");
                return true;
            case "setWebViewTitle":
                jsCallback_setViewTitleFromWebview(param);
                return true;
            case "openWebView":
                jsCallback_openNewWebview(param);
                return true;
            case "showConfirm":
                // The answer comes later, from the dialog's button listeners, not from here.
                jsCallback_showConfirm(param, callbackId, webView);
                return true;
            case "logout":
                jsCallback_logout(param, callbackId, webView);
                return true;
            case "openRootToolList":
                jsCallback_openRootToolList();
                return true;
            case "jumpToTaskList":
                jsCallback_jumpToTaskList(param);
                return true;
            case "onPayFinish":
                jsCallback_onPayFinish(param);
                return true;
            case "onNotifyScriptState":
                jsCallback_onNotifyScriptState(param);
                return true;
            case "share":
                jsCallback_share(param, callbackId, webView);
                return true;
            case "closeWebView":
                jsCallback_closeWebView();
                return true;
            // The page gets the literal string "unsupported" as data, with finished true.
            default:
                Logger.warn(TAG, "unsupported cmd " + cmd);
                callJSCallback(webView, callbackId, "unsupported");
                return false;
        }
    }

    /**
     * Answers the page's callback (nothing when the id is empty).
     */
    public void callJSCallback(WebView webView, String callbackId, String data) {
        // Always passes finished true, the single-answer case.
        callJS(webView, callbackId, data, true);
    }

    /**
     * Answers on the activity's UI thread; finished false keeps the page's callback for more
     * answers.
     */
    public void callJSCallback_forSDK(Activity activity, final String callbackId, final String result,
                                      final boolean finished, final WebView webView) {
        // A finishing activity is bypassed, but the answer is still sent, since callJS posts to
        // the main thread itself.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callJS(webView, callbackId, result, finished);
                }
            });
        } else {
            callJS(webView, callbackId, result, finished);
        }
    }

    private void callJS(final WebView webView, String callbackId, String data, boolean finished) {
        // Without a view or callback id there is nothing to address, so commands sent with no id
        // get no answer.
        if (webView == null || TextUtils.isEmpty(callbackId)) {
            return;
        }
        // JSONObject.quote turns the id and data into JS string literals, so quotes or newlines in
        // them stay inside the literals; for id "7" and data "0" the call is f("7","0",true).
        final String script = "(function(){var f=window." + JS_CALLBACK_NAME + ";if(f){f("
                + JSONObject.quote(callbackId) + "," + JSONObject.quote(data == null ? "" : data)
                + "," + finished + ");}})()";
        MainHandler.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                // A null result callback discards the script's return value.
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * What "authorize" hands the page: the signed-in account, as it is.
     */
    protected String getEncryptParam() {
        UserInfo info = UserSession.getLoginInfo();
        JSONObject json = new JSONObject();
        try {
            // Produces {"uin":...,"userName":...}; a null userName leaves that key out, since put
            // with null removes it.
            json.put("uin", info.uin);
            json.put("userName", info.userName);
        } catch (JSONException e) {
            Logger.log(TAG, e);
        }
        return json.toString();
    }

    protected Context getHostContext() {
        // Subclasses override this to aim hooks at their own activity; the default is AppContext's
        // current context, which need not be an Activity.
        return AppContext.getCurrentContext();
    }

    protected void jsCallback_openRootToolList() {
        Navigator.of("root_tool_list").start(getHostContext());
    }

    protected void jsCallback_openNewWebview(String url) {
        if (!TextUtils.isEmpty(url)) {
            // An empty title extra is sent with the url; a null or empty url opens nothing.
            Navigator.of("web").putExtra("webview_title", "").putExtra("webview_url", url).start(getHostContext());
        }
    }

    /**
     * Page JSON {title, content}; answers "0" for OK and "1" for cancel.
     */
    protected void jsCallback_showConfirm(String json, final String callbackId, final WebView webView) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            CommonDialog.DialogConfig config = new CommonDialog.DialogConfig();
            config.title = jsonObject.optString("title");
            config.message = jsonObject.optString("content");
            // Not cancelable, so the answer comes from one of the two button listeners.
            config.cancelable = false;
            config.positiveListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callJSCallback(webView, callbackId, "0");
                }
            };
            config.negativeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callJSCallback(webView, callbackId, "1");
                }
            };
            DialogHost.getInstance().show(100001, config);
        } catch (JSONException e) {
            // Malformed JSON is only logged; the page then gets no answer for this callback id.
            Logger.log(TAG, e);
        }
    }

    protected void jsCallback_showToastFromWebview(String text) {
        if (!TextUtils.isEmpty(text)) {
            ToastUtils.show(text);
        }
    }

    protected void jsCallback_setViewTitleFromWebview(String title) {
        Context context = getHostContext();
        // Only an Activity host has a title to set; with another context the title is dropped.
        if (context instanceof Activity && !TextUtils.isEmpty(title)) {
            ((Activity) context).setTitle(title);
        }
    }

    /**
     * WebViewJSManager answers "authorize" and "logout"; the plain bridge does nothing.
     */
    protected void jsCallback_authorize(WebView webView, String callbackId, String param) {
    }

    protected void jsCallback_logout(String param, String callbackId, WebView webView) {
    }

    /**
     * Opens the task list, or the login dialog when nobody is signed in.
     */
    protected void jsCallback_jumpToTaskList(String param) {
        // param is not read here.
        ViewJumpManager.openTaskList();
    }

    /**
     * Page JSON {shareTitle, shareContent, shareUrl}: the system share sheet; answers "0".
     */
    protected void jsCallback_share(String shareInfo, String callbackId, WebView webView) {
        try {
            JSONObject jsonObject = new JSONObject(shareInfo);
            // optString gives "" for a missing key, and the trim below removes the space, so a
            // missing url leaves only the content.
            String text = jsonObject.optString("shareContent") + " " + jsonObject.optString("shareUrl");
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, jsonObject.optString("shareTitle"));
            send.putExtra(Intent.EXTRA_TEXT, text.trim());
            Intent chooser = Intent.createChooser(send, jsonObject.optString("shareTitle"));
            Context context = getHostContext();
            if (!(context instanceof Activity)) {
                // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
                // startActivity throws.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
            // "0" is sent once the chooser is started, not when a share completes.
            callJSCallback(webView, callbackId, "0");
        } catch (JSONException e) {
            Logger.log(TAG, e);
        }
    }

    /**
     * Opens the login screen; after a sign-in the page reloads the url it had.
     */
    protected void jsCallback_jumpToLoginByWebview(final String urlBeforeLaunch, String state, final WebView webView) {
        UserManager.getInstance().login(getHostContext(), new LogoutCallback() {
            @Override
            public void onResult(int result) {
                // The reload happens only for result 0, and uses the url captured when the command
                // arrived, so later navigation in the page does not change the target.
                if (result == 0 && webView != null && !TextUtils.isEmpty(urlBeforeLaunch)) {
                    webView.loadUrl(urlBeforeLaunch);
                }
            }
        });
    }

    protected void jsCallback_closeWebView() {
        Context context = getHostContext();
        // Finishes the host only when it is an Activity; with another context the web view stays
        // open.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    protected void jsCallback_copyToClipboard(String text) {
        // Null text becomes "", so ClipboardUtils copies an empty clip instead of returning false.
        ClipboardUtils.copy(AppContext.getContext(), text == null ? "" : text);
    }

    // 支付完成后刷新脚本信息
    protected void jsCallback_onPayFinish(String params) {
        ScriptInfoManager.getInstance().fetchScriptInfo();
    }

    protected void jsCallback_onNotifyScriptState(String params) {
        // The same refresh as onPayFinish; the page's params are not read.
        ScriptInfoManager.getInstance().fetchScriptInfo();
    }

    /**
     * The object the page sees; calls come off the main thread and are run on it.
     */
    public class JsInterface {
        /**
         * The view this interface was added to; each dispatch from it targets this view.
         */
        private final WebView webView;

        JsInterface(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void invoke(final String cmd, final String param, final String callbackId) {
            // Posting keeps dispatch and every hook on the main thread, since WebView and UI calls
            // must not run on the JavaScript thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(webView, cmd, param, callbackId);
                }
            });
        }

        @JavascriptInterface
        public String getSupportCmds() {
            // The same list as the query command, but returned directly to the caller on the
            // JavaScript thread.
            return new JSONArray(Arrays.asList(WebViewJsBridge.this.getSupportCmds())).toString();
        }
    }
}
