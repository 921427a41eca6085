/*
 * Shows a URL passed in the intent in a CommonWebView under a title bar, and acts as the web
 * view's listener for titles, rotation, closing and file choosing. onCreate binds views with
 * ButterKnife, reads the url and optional title extras, builds the title bar and loads the page.
 * Lifecycle calls are forwarded to the web view, and the views are unbound on destroy. A url
 * containing WebConstants.FORCE_PAGE_URL gets two text items: one opens the income_outcome_list
 * route, logging in first if needed, and one refreshes. Other urls get close and refresh icons
 * instead.
 */
package com.veltevio.spirit.module.common.view.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.veltevio.spirit.R;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.config.WebConstants;
import com.veltevio.spirit.router.Navigator;
import com.veltevio.spirit.helper.ActivityHelper;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.spirit.helper.FileChooserUtils;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.widget.statusview.CommonWebView;
import com.veltevio.user.model.LogoutCallback;
import com.veltevio.user.model.UserManager;
import com.veltevio.user.model.UserSession;

@SuppressLint("NewApi")
public class SimpleWebViewActivity extends LoadingActivity implements CommonWebView.WebEventListener {
    public static final String TAG = "SimpleWebViewActivity";

    @BindView(R.id.view_web)
    protected CommonWebView mCommonWebView;
    @BindView(R.id.title_bar)
    protected TitleBar mActionBar;

    private String url;
    protected String pageTitle;

    Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_float_webview);
        // Binding must come before readArguments, which calls setUrl on the bound web view.
        unbinder = ButterKnife.bind(this);

        readArguments();
        // Without a url the activity is already finishing
        if (isFinishing()) {
            return;
        }
        initActionBar();

        mCommonWebView.setWebEventListener(this);
        mCommonWebView.refreshPage();
    }

    /**
     * A missing or an empty webview_url extra shows a toast and finishes. Otherwise the url goes
     * to the web view, and webview_title, which may be null, is kept for the title bar.
     */
    protected void readArguments() {
        Intent intent = getIntent();
        if (!intent.hasExtra("webview_url")) {
            ToastUtils.showToast(this,"链接为空");
            finish();
        } else {
            url = intent.getStringExtra("webview_url");
            pageTitle = intent.getStringExtra("webview_title");
            if(TextUtils.isEmpty(url)){
                ToastUtils.showToast(this,"链接为空");
                finish();
            } else {
                mCommonWebView.setUrl(url);
            }
        }
    }

    protected void initActionBar() {
        mActionBar = findViewById(R.id.title_bar);
        // An empty title leaves the title bar unchanged until the page reports one through
        // onSetTitle.
        if(!TextUtils.isEmpty(pageTitle)){
            mActionBar.setTitle(pageTitle);
        }
        mActionBar.setLeftImage(R.drawable.common_icon_title_bar_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // url is non-null here because onCreate returns before this call when readArguments has
        // finished the activity.
        if (!url.contains(WebConstants.FORCE_PAGE_URL)) {
            mActionBar.setRightImage(R.drawable.title_bar_icon_close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mActionBar.setRightImageTwo(R.drawable.title_bar_icon_refresh, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCommonWebView.refreshPage();
                }
            });
        } else {
            mActionBar.addItem(TitleBar.ItemType.TEXT, new TitleBar.TitleBarItem()
                    .setText("原力记录")
                    .setId(0)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Logged-in users go straight to the list; other users are sent to
                            // login, and the list opens only when login reports result 0.
                            if(UserSession.isLoggedIn()){
                                Navigator.of("income_outcome_list").start(SimpleWebViewActivity.this);
                            } else{
                                UserManager.getInstance().login(SimpleWebViewActivity.this, new LogoutCallback() {
                                    @Override
                                    public void onResult(int result) {
                                        if(result == 0){
                                            Navigator.of("income_outcome_list").start(SimpleWebViewActivity.this);
                                        }
                                    }
                                });
                            }
                        }
                    }));
            mActionBar.addItem(TitleBar.ItemType.TEXT, new TitleBar.TitleBarItem()
                    .setText(getString(R.string.common_refresh))
                    .setId(0)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCommonWebView.refreshPage();
                        }
                    }));
        }
    }

    @Override
    public void onBackPressed() {
        // Web history is used first; the activity goes back only when the web view has no page to
        // return to.
        if(!mCommonWebView.tryGoBack()){
            ActivityHelper.onBackPressed(this);
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCommonWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCommonWebView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors from tearing down the web view are only logged, so unbind below still runs.
        try{
            mCommonWebView.onDestroy();
        }catch (Exception e){
            Logger.e(TAG, e);
        }
        unbinder.unbind();
    }

    @Override
    public void onSetTitle(String title) {
        // Null, empty and whitespace-only titles are ignored, and the current title is kept.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(title.trim())) {
            final String clipTitle = title.trim();
            if (clipTitle.length() == 1 && clipTitle.charAt(0) == '\u200E') {
                Logger.e(TAG, "not expandMenu empty title");
            } else {
                if (mActionBar != null) {
                    mActionBar.setTitle(clipTitle.trim());
                }
            }
        }
    }

    @Override
    public void onRequestScreenRotate(int screenOrientation) {
        // Lets page content change the orientation; the value is passed to setRequestedOrientation
        // unchanged.
        this.setRequestedOrientation(screenOrientation);
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.e(TAG, "onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Request code 1 with RESULT_OK hands the chosen file's path to the web view; any other
        // result is only logged.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            Uri uri = data.getData();
            mCommonWebView.onResultForOpenFileChooser(true, FileChooserUtils.getFilePath(this, uri));
        }
    }
}
