/*
 * Hosts a web page inside a floating dialog window. The constructor binds the title bar and web
 * view, hands it config.url, wires the title-bar buttons, registers itself for web events and
 * attaches a ScriptFloatWebViewJSManager whose closeWebView callback closes the window. It then
 * refreshes the page and sizes the content. Back, close and page-requested closes all go through
 * DialogManager's controller rather than dismissing this dialog directly. onDestroy tears down the
 * web view, unbinds views and notifies the config's dismiss listener.
 */
package com.veltevio.spirit.module.script.view.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.veltevio.spirit.R;
import com.veltevio.spirit.dialog.BaseDialog;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.window.Dialogs;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.navigation.ScriptFloatWebViewJSManager;
import com.veltevio.spirit.util.ScreenUtils;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.widget.statusview.CommonWebView;

// 悬浮窗主界面
public class FloatWebView extends BaseDialog<Dialogs.WebViewConfig> implements CommonWebView.WebEventListener {

    @BindView(R.id.title_bar)
    protected TitleBar mTitleBar;

    @BindView(R.id.view_web)
    protected CommonWebView mCommonWebView;

    Unbinder unbinder;

    protected String title;

    public FloatWebView(Context context, final Dialogs.WebViewConfig config) {
        super(context, config);
        setContentView(R.layout.activity_float_webview);

        unbinder = ButterKnife.bind(this, rootView);

        mCommonWebView.setUrl(config.url);
        // title must be set before initTitleBar, which reads it to decide whether to overwrite the
        // layout's title.
        title = config.title;

        initTitleBar();
        mCommonWebView.setWebEventListener(this);
        // 浮窗网页换用脚本浮窗的 JS 命令（去任务列表时停止脚本），closeWebView 关浮窗
        new ScriptFloatWebViewJSManager(mCommonWebView, config.url) {
            @Override
            protected void jsCallback_closeWebView() {
                onClose();
            }
        }.forJsCallback(mCommonWebView.getWebView());
        // The refresh comes after the event listener and JS callback are attached to the web view,
        // and the layout is sized last.
        mCommonWebView.refreshPage();
        updateLayout();
    }

    protected void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        // A null or empty config title leaves the layout's title in place until onSetTitle
        // supplies one from the page.
        if (!TextUtils.isEmpty(title)) {
            mTitleBar.setTitle(title);
        }

        // The back icon closes the window at once, whereas the hardware back in onBackPressed
        // first tries the page history.
        mTitleBar.setLeftImage(R.drawable.common_icon_title_bar_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.getInstance().getController().close();
            }
        });

        mTitleBar.setRightImage(R.drawable.title_bar_icon_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.getInstance().getController().close();
            }
        });

        mTitleBar.setRightImageTwo(R.drawable.title_bar_icon_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCommonWebView.refreshPage();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When tryGoBack reports a step back in the page history, the window stays open; only a
        // false result closes it.
        if (!mCommonWebView.tryGoBack()) {
            DialogManager.getInstance().getController().close();
        }
    }

    @Override
    protected void onCancel() {
        // Cancel only shows the close question, and only when reportOnClose is set; it does not
        // close the window itself.
        if (config.reportOnClose) {
            DialogManager.getInstance().getController().showOnce(120001);
        }
    }

    @Override
    public void updateLayout() {
        super.updateLayout();
        ViewGroup.LayoutParams params = contentView.getLayoutParams();

        // 横屏
        if (ScreenUtils.getScreenWidth() > ScreenUtils.getScreenHeight()) {
            // Landscape makes the panel as wide as the screen is tall. For example, a 2340 x 1080
            // px screen gives 1080 px wide and 1080 px minus 40 dp tall, while portrait subtracts
            // 40 dp from the width and 84 dp from the height.
            params.width = ScreenUtils.getScreenHeight();
            params.height = ScreenUtils.getScreenHeight() - ScreenUtils.dpToPx(getContext(), 40);
        } else {
            params.width = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(getContext(), 40);
            params.height = ScreenUtils.getScreenHeight() - ScreenUtils.dpToPx(getContext(), 84);
        }
        contentView.setLayoutParams(params);
        // The same params object is set back and a layout is requested, so the changed width and
        // height are measured again.
        contentView.requestLayout();
    }

    @Override
    public void onDestroy() {
        // All teardown sits in one try block, so an exception from the web view's onDestroy skips
        // the unbind and the dismiss listener, and is only logged.
        try {
            mCommonWebView.onDestroy();
            unbinder.unbind();

            if (config.getListener() != null)
                config.getListener().onDismiss();

        } catch (Exception e) {
            Logger.error("FloatWebView", e);
        }
    }

    @Override
    public void onSetTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            // The title is trimmed first. A title made of just the character U+200E is logged and
            // ignored, and a blank one is dropped, so the current title stays.
            title = title.trim();
            if (!TextUtils.isEmpty(title)) {
                if (title.length() == 1 && title.charAt(0) == '\u200E') {
                    Logger.error("FloatWebView", "not expandMenu empty title");
                    return;
                }
                mTitleBar.setTitle(title.trim());
            }
        }
    }

    @Override
    public void onRequestScreenRotate(final int rotationType) {
    }

    @Override
    public void onClose() {
        DialogManager.getInstance().getController().close();
    }

    @Override
    public void onShow() {
    }
}
