/*
 * Wraps a SpiritWebView in an inflated layout with a progress bar and a StatusView overlay, and
 * passes page events and JavaScript calls to a host through WebEventListener. initWidget inflates
 * and binds the layout, creates the web view and attaches the overlay, then initWebView installs
 * the page and chrome clients, the file chooser and two JS bridges. refreshPage loads mFirstUrl,
 * so setUrl must come first. The page callbacks share the mIsReceivedError, mIsSetTitleByWebView
 * and mHasInstalledWX flags to decide whether to show content and which title to report, and
 * mFullScreenView tracks fullscreen video playback. The host must forward onPause, onResume,
 * onDestroy, back presses and file chooser results.
 */
package com.veltevio.spirit.widget.statusview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.veltevio.spirit.R;
import com.veltevio.spirit.dialog.DialogHost;
import com.veltevio.spirit.core.MainHandler;
import com.veltevio.spirit.router.Navigator;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.ClipboardUtils;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.web.title.TitleCallback;
import com.veltevio.spirit.web.client.BaseChromeClient;
import com.veltevio.spirit.web.client.FileChooserCallback;
import org.greenrobot.eventbus.EventBus;
import com.veltevio.spirit.event.ScriptStateEvent;
import com.veltevio.spirit.script3.AppBootstrap;
import com.veltevio.spirit.navigation.WebViewJSManager;
import com.veltevio.spirit.coolplay.ScriptUserManager;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.spirit.webview.SpiritWebView;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.UserStateListener;

import org.json.JSONObject;

/**
 * 带加载状态页和JS回调的通用WebView
 */
public class CommonWebView extends FrameLayout implements TitleCallback {

    private final static String TAG = "CommonWebView";

    @BindView(R.id.progress_bar)
    protected
    ProgressBar mProgressBar;

    @BindView(R.id.root)
    protected
    LinearLayout mRoot;

    /**
     * Returned by ButterKnife.bind in initWidget; onDestroy calls unbind on it, which sets
     * mProgressBar and mRoot back to null.
     */
    Unbinder mUnbinder;

    /**
     * Created in initWidget and added to mRoot; while a fullscreen custom view is showing, it is
     * taken out of its parent and put back on hide.
     */
    protected SpiritWebView mWebView;
    /**
     * Only set by setUrl; refreshPage always reloads this address, not mCurrentUrl.
     */
    protected String mFirstUrl = "";
    /**
     * Written by setUrl and by every onPageFinished except the "data:text/html,chromewebdata"
     * page, so it keeps the last real URL.
     */
    protected String mCurrentUrl = "";

    /**
     * Set when a failing URL starting with "weixin" is reported; while true, onPageFinished leaves
     * the overlay in place and reports no document title. Cleared by refreshPage and by a history
     * back step in tryGoBack.
     */
    private boolean mIsReceivedError = false;
    private WebEventListener mWebEventListener;
    /**
     * Kept in a field so tryGoBack can call onHideCustomView to leave fullscreen.
     */
    private WebChromeClient mChromeClient;
    /**
     * Non-null while a fullscreen custom view replaces the web view; tryGoBack checks it before
     * any history navigation.
     */
    public View mFullScreenView;

    protected StatusView mStateView;

    /**
     * Set by notifyWebViewSetTitle and reset by shouldOverrideUrlLoading; while true,
     * onPageFinished does not push the document title, so a title set by the page survives until
     * the next navigation.
     */
    protected boolean mIsSetTitleByWebView = false;
    /**
     * Starts true and is only ever set to false, on a "weixin" load error; once false, every later
     * onPageFinished reports the fixed title below.
     */
    private boolean mHasInstalledWX = true;
    /**
     * Turned on by both login jumps and never turned off here, so after the first login jump every
     * user state change reloads the page.
     */
    private boolean mNeedRefreshWhenUserInfoChange = false;

    /**
     * Registered with UserManager in initWidget and unregistered in onDestroy; the event type is
     * ignored.
     */
    private UserStateListener mUserStateObserver = new UserStateListener() {
        @Override
        public void onUserStateChanged(int eventType) {
            if (mNeedRefreshWhenUserInfoChange) {
                refreshPage();
            }
        }
    };

    public CommonWebView(Context context) {
        super(context);
        initWidget();
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidget();
    }

    /**
     * 初始化UI控件
     */
    private void initWidget() {
        // Inflates view_web directly into this FrameLayout, so the bind call below finds
        // progress_bar and root inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.view_web, this, true);
        // Paired with the unregister call in onDestroy.
        UserManager.getInstance().registerStateListener(mUserStateObserver);
        mUnbinder = ButterKnife.bind(this, this);

        // The web view gets either the context from AppContext or this view's context; the file
        // chooser below only opens a picker when the web view's context is an Activity, so this
        // choice decides whether picking files can work.
        if (AppBootstrap.isSandboxEnabled()) {
            mWebView = new SpiritWebView(AppContext.getContext());
        } else {
            mWebView = new SpiritWebView(getContext());
        }

        mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // mRoot has just been bound by ButterKnife; the web view fills it.
        mRoot.addView(mWebView);


        // The overlay sits over mRoot and the web view; its numbers follow StatusView, where 1 is
        // loading, 2 is no data and 3 is no network.
        mStateView = new StatusView();
        mStateView.attachTo(mRoot, mWebView);
        mStateView.setStateListener(new StatusView.StateListener() {
            @Override
            public void onStateAction(int state) {
                // 无网络页点击刷新
                if (state == 3) {
                    refreshPage();
                }
            }
        });

        // Max 100 matches the 0 to 100 progress values reported to onProgressChanged.
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBar.setMax(100);

        // Runs last, once the web view, overlay and progress bar exist, because the clients it
        // installs use all three.
        initWebView();
    }

    /**
     * 设置首次加载URL
     *
     * @param url
     */
    public void setUrl(String url) {
        // Also resets mCurrentUrl; nothing is loaded until refreshPage is called.
        mFirstUrl = url;
        mCurrentUrl = mFirstUrl;
    }

    /**
     * 刷新当前加载页面
     */
    public void refreshPage() {
        // The error flag is cleared before loading so the next onPageFinished can move the overlay
        // from loading (state 1) to the page content.
        mIsReceivedError = false;
        mStateView.setState(1);
        // Passing true also drops disk-cached resources, so the reload fetches fresh content.
        mWebView.clearCache(true);
        mWebView.loadUrl(mFirstUrl);
    }

    /**
     * Returns true when it used up a back press: outside fullscreen it steps back in history if it
     * can, in fullscreen it only leaves fullscreen; false tells the host to handle back itself.
     */
    public boolean tryGoBack() {
        if (mFullScreenView == null && mWebView.canGoBackInHistory()) {
            mWebView.goBackInHistory();
            // Clearing the flag lets the page reached by going back show its content and title.
            mIsReceivedError = false;
            return true;
        } else {
            if (mFullScreenView != null && mChromeClient != null) {
                mChromeClient.onHideCustomView();
                return true;
            }
        }

        return false;
    }

    public SpiritWebView getWebView() {
        return mWebView;
    }

    public String getTitle() {
        return mWebView.getTitle();
    }

    /**
     * 初始化WebView
     */
    @SuppressLint("AddJavascriptInterface")
    protected void initWebView() {
        try {
            // Exposes the @JavascriptInterface methods of this class to page scripts under the
            // name "tengin"; a failure is only logged and setup goes on.
            mWebView.addJavascriptInterface(this, "tengin");
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception exc) {
                exc.printStackTrace();
                return;
            }
        }
        try {
            WebViewClient wvClient = new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    // Only failures for URLs starting with "weixin" change state: the overlay
                    // switches to no data (state 2) with its own message, and the error flag keeps
                    // it there on later page finishes.
                    if (failingUrl.startsWith("weixin")) {
                        mHasInstalledWX = false;
                        mStateView.setNoDataResId(R.string.webview_no_wx_tips);
                        mStateView.setState(2);
                        mIsReceivedError = true;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (!url.equals("data:text/html,chromewebdata"))// "data:text/html,chromewebdata" 专门打出的404 处理
                    {
                        mCurrentUrl = url;
                    }

                    // Without an error, the overlay gives way to the page and the document title
                    // goes to the listener, unless the page already set one through
                    // notifyWebViewSetTitle.
                    if (!mIsReceivedError) {
                        mStateView.showContent();

                        if (mWebEventListener != null && !mIsSetTitleByWebView) {
                            mWebEventListener.onSetTitle(mWebView.getTitle());
                        }
                    }

                    // Checked whatever the error flag is, so after a "weixin" failure this fixed
                    // title is sent on every finish, after any other title.
                    if (!mHasInstalledWX && mWebEventListener != null) {
                        mWebEventListener.onSetTitle("微信支付");
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each new navigation turns document-title reporting back on.
                    // SpiritWebView.handleUrl decides first, and only when it returns false does
                    // the default client answer, which lets the web view load the URL.
                    mIsSetTitleByWebView = false;
                    return mWebView.handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
                }
            };

            mWebView.setWebViewClient(wvClient);

            /**
             * WebView 对WebChromeClient的兼容
             */
            mChromeClient = new BaseChromeClient() {
                // Callback from onShowCustomView; set while fullscreen is active and cleared in
                // onHideCustomView.
                private WebChromeClient.CustomViewCallback customViewCallback;

                @Override
                public void onReceivedTitle(WebView webView, String title) {
                    super.onReceivedTitle(webView, title);
                    // Sends every received title, whatever mIsSetTitleByWebView says.
                    if (mWebEventListener != null) {
                        mWebEventListener.onSetTitle(title);
                    }
                }

                /**
                 * 进度条加载
                 */
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (mProgressBar != null) {
                        // Example: 45 shows the bar at 45 of 100; 100 hides it until a later value
                        // below 100 shows it again.
                        if (newProgress >= 100) {
                            mProgressBar.setVisibility(View.GONE);
                        } else {
                            mProgressBar.setVisibility(View.VISIBLE);
                            mProgressBar.setProgress(newProgress);
                        }
                    }
                    super.onProgressChanged(view, newProgress);
                }

                /**
                 * 全屏播放配置
                 */
                @Override
                public void onShowCustomView(View view,
                                             CustomViewCallback customViewCallback) {
                    // Only one fullscreen view at a time: a new request while one is active is
                    // dismissed at once through its own callback.
                    if (this.customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                        return;
                    }

                    if (mWebEventListener != null) {
                        // Asks the host for landscape; the matching portrait request is in
                        // onHideCustomView.
                        mWebEventListener.onRequestScreenRotate(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }

                    mFullScreenView = view;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mFullScreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }

                    // The player view takes the web view's place in the same parent;
                    // onHideCustomView reverses the swap.
                    ViewGroup parent = (ViewGroup) mWebView.getParent();
                    parent.removeView(mWebView);
                    parent.addView(view);
                    this.customViewCallback = customViewCallback;
                }

                @Override
                public void onHideCustomView() {
                    // Does nothing outside fullscreen, so repeated calls from tryGoBack or the web
                    // view have no effect.
                    if (mFullScreenView != null) {
                        if (mWebEventListener != null) {
                            mWebEventListener.onRequestScreenRotate(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }

                        ViewGroup parent = (ViewGroup) mFullScreenView.getParent();
                        parent.removeView(mFullScreenView);
                        parent.addView(mWebView);
                        mFullScreenView = null;
                        // Tells the web view the custom view is gone, then clears the field so a
                        // later onShowCustomView is accepted.
                        if (customViewCallback != null) {
                            customViewCallback.onCustomViewHidden();
                            customViewCallback = null;
                        }
                    }
                }

                /**
                 * 视频加载过程中，返回一个空的视图
                 */
                @Override
                public View getVideoLoadingProgressView() {
                    // An empty full-size frame, so nothing is drawn while the video buffers.
                    FrameLayout loadingView = new FrameLayout(getContext());
                    loadingView.setLayoutParams(new LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    return loadingView;
                }
            };
            mWebView.setWebChromeClient(mChromeClient);
            mWebView.setWebViewClient(wvClient);

            /**
             * WebView 支持html5上传文件
             */
            mWebView.setFileChooserListener(true, new FileChooserCallback() {
                @Override
                public void onOpenFileChooser(String acceptType) {

                    Logger.d(TAG, "onOpenFileChooser, acceptType = " + acceptType);

                    // Opens a picker for any openable file, whatever acceptType is, with request
                    // code 1; the host activity must pass the result to
                    // onResultForOpenFileChooser. With no Activity context, or if starting the
                    // picker throws, the pending request is answered with failure at once.
                    try {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.setType("*/*");
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        if (mWebView.getContext() instanceof Activity) {
                            ((Activity) mWebView.getContext()).startActivityForResult(i, 1);
                        } else {
                            mWebView.onFileChooserResult(false, null);
                        }
                    } catch (Exception e) {
                        mWebView.onFileChooserResult(false, null);
                        return;
                    }

                }
            });

            // Second bridge, tied to mWebView by forJsCallback; its overrides send close requests
            // to the listener and turn payment and script-state notices into refresh calls.
            new WebViewJSManager(this, "") {

                @Override
                protected void jsCallback_jumpToLoginByWebview(final String urlBeforeLaunch, final String state, final WebView webview) {
                    super.jsCallback_jumpToLoginByWebview(urlBeforeLaunch, state, webview);
                    // 跳转到登录后，用户信息变化时刷新页面
                    mNeedRefreshWhenUserInfoChange = true;
                }

                @Override
                protected void jsCallback_closeWebView() {
                    if (mWebEventListener != null) {
                        mWebEventListener.onClose();
                    }
                }

                @Override
                protected void jsCallback_onPayFinish(String params) {
                    // params is JSON with an int "type"; types 1, 2 and 3 add a user-info refresh
                    // after 1000 ms on this view. Parse errors are only logged, and the 2000 ms
                    // event and refresh below run in every case.
                    try {
                        JSONObject jsonObject = new JSONObject(params);
                        int type = jsonObject.getInt("type");
                        if (type == 1 || type == 2 || type == 3) {
                            Logger.d(TAG, "onPayCoolStoreFinish");
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ScriptUserManager.getInstance().refreshCoolplayUserInfo();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Logger.d(TAG, "onPayFinish");
                    // Example: for {"type":1} user info is refreshed at about 1 s and again at
                    // about 2 s, when a ScriptStateEvent is also posted.
                    MainHandler.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new ScriptStateEvent());
                            try {
                                ScriptUserManager.getInstance().refreshCoolplayUserInfo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 2000);
                }

                @Override
                protected void jsCallback_onNotifyScriptState(String params) {
                    try {
                        // params is JSON with an int "state": 1 only posts a ScriptStateEvent, 2
                        // also shows a toast and closes through the override above, any other
                        // value does nothing; a missing key is caught and logged.
                        JSONObject jsonObject = new JSONObject(params);
                        int state = jsonObject.getInt("state");
                        if (state == 1) {
                            EventBus.getDefault().post(new ScriptStateEvent());
                        } else if (state == 2) {
                            EventBus.getDefault().post(new ScriptStateEvent());
                            jsCallback_showToastFromWebview("该脚本为任玩脚本，请直接运行。");
                            jsCallback_closeWebView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.forJsCallback(mWebView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The host forwards the picker result from the chooser opened in initWebView here.
     */
    public void onResultForOpenFileChooser(boolean isSuccess, String path) {
        mWebView.onFileChooserResult(isSuccess, path);
    }

    /**
     * 配置WebView生命周期
     */
    public void onPause() {
        // These must be called from the host's own lifecycle.
        mWebView.onPause();
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void onDestroy() {
        // After destroy the web view must not be used, so no other method here may run afterwards.
        mWebView.removeAllViews();
        mWebView.destroy();
        UserManager.getInstance().unregisterStateListener(mUserStateObserver);
        // Sets mProgressBar and mRoot to null; the progress callback checks mProgressBar for null.
        mUnbinder.unbind();

        try {
            // A last user-info refresh on teardown; errors are only logged.
            ScriptUserManager.getInstance().refreshCoolplayUserInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置Web事件监听器
     *
     * @param listener
     */
    public void setWebEventListener(WebEventListener listener) {
        mWebEventListener = listener;
    }

    @Override
    public void notifyWebViewSetTitle(String title) {
        // Marks the title as set by the page so onPageFinished does not overwrite it until the
        // next navigation; an empty or null title still sets the flag but is not passed on.
        mIsSetTitleByWebView = true;
        if (!TextUtils.isEmpty(title) && mWebEventListener != null) {
            mWebEventListener.onSetTitle(title);
        }
    }

    /**
     * Called by page script as tengin.onPayFinish(); bridge calls arrive on a thread owned by the
     * web view, and the script info fetch is posted through DialogHost 2000 ms later.
     */
    @JavascriptInterface
    public void onPayFinish() {
        Logger.d(TAG, "onPayFinish");
        // 延迟刷新数据
        DialogHost.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                ScriptInfoManager.getInstance().fetchScriptInfo();
            }
        }, 2000);
    }

    @JavascriptInterface
    public void onClose() {
        // Same listener path as the closeWebView callback of the WebViewJSManager bridge.
        if (mWebEventListener != null) {
            mWebEventListener.onClose();
        }
    }

    @JavascriptInterface
    public void onCopyText(String text) {
        ClipboardUtils.copy(getContext(), text);
    }

    @JavascriptInterface
    public void jumpToLogin() {
        // Opens the login route and turns on mNeedRefreshWhenUserInfoChange so the page reloads
        // when the user state changes.
        Navigator.open("login_single_instance").navigate(getContext());
        mNeedRefreshWhenUserInfoChange = true;
    }

    @JavascriptInterface
    public void onNotifyScriptState(int state) {
        // Both known states fetch script info first; state 1 then shows dialog 100001 built by
        // ScriptConfigManager, state 2 shows a toast and closes through the listener; other values
        // are ignored.
        if (state == 1) { // 无效，下架或者停止运营
            ScriptInfoManager.getInstance().fetchScriptInfo();
            DialogHost.getInstance().showDialog(100001, ScriptConfigManager.getInstance().buildInvalidDialog(getContext(), "非常抱歉，该脚本已停止运营，不支持继续续费，您可以使用完剩余时间后，到叉叉助手寻找相似脚本。", ""));
        } else if (state == 2) { // 免费脚本
            ScriptInfoManager.getInstance().fetchScriptInfo();
            showToast("该脚本为免费脚本，请直接运行。");
            onClose();
        }
    }

    @JavascriptInterface
    public void showToast(String content) {
        Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void onPayCoolStoreFinish() {
        Logger.d(TAG, "onPayCoolStoreFinish");
        // Runs 1000 ms later on this view; refresh errors are only logged.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ScriptUserManager.getInstance().refreshCoolplayUserInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Implemented by the host: gets titles, landscape or portrait requests for fullscreen video,
     * and close requests from script.
     */
    public interface WebEventListener {
        void onSetTitle(String title);
        void onRequestScreenRotate(int screenOrientation);
        void onClose();
    }

}
