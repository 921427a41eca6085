/*
 * Hands a payment URL, passed in the "WX_PAY_PARAMS" extra, to another app and closes once the
 * user comes back. onCreate hides the script engine's views, pauses the script runner, starts the
 * target intent and sets the "is_paying_script" setting to true. onDestroy undoes the hide, the
 * pause and the flag. onResume uses mIsOnCreate and mResumeTimeMillis to tell the first resume
 * after launch apart from a later return from the other app.
 */
package com.alnoVo.View;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.veltevio.spirit.control.ScriptController;
import com.veltevio.spirit.settings.SettingsStore;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.log.Logger;
import com.fenbevik.engine.ScriptEngineRunnerProxy;

import java.net.URI;

/**
 * 微信支付的空Activity
 *
 * 原理：解析传入的url，启动微信应用
 */
public class WXPayEmptyActivity extends Activity {

    private static final String TAG = "WXPayEmptyActivity";
    /**
     * Set after onCreate finishes launching, so the first onResume can tell the launch apart from
     * a later return.
     */
    // 内部变量，是否已经执行过onCreate
    private boolean mIsOnCreate = false;
    // 记录onCreate之后首次onResume的时间
    private long mResumeTimeMillis = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log(TAG, "onCreate");
        // 获取传过来的url
        String jsRedirectUrl = getIntent().getExtras().getString("WX_PAY_PARAMS");

        try {
            // 隐藏所有视图
            ScriptEngineRunnerProxy.newInstance(getApplication()).hideAllView();
            // 暂停脚本
            ScriptController.getInstance().getRunner().pause();

            // 创建意图
            Intent intent;
            if (!jsRedirectUrl.startsWith("intent://") || !jsRedirectUrl.contains("com.tencent.mm")) {
                // Passing the string through java.net.URI throws URISyntaxException on malformed
                // input, which lands in the catch below and finishes the activity.
                Uri uri = Uri.parse(new URI(jsRedirectUrl).toString());
                intent = new Intent();
                intent.setData(uri);
            } else {
                intent = Intent.parseUri(jsRedirectUrl, Intent.URI_INTENT_SCHEME);
                // The BROWSABLE category limits resolution to activities that accept links opened
                // from a browser.
                intent.addCategory("android.intent.category.BROWSABLE");
                // Clearing the component and the selector leaves the target to the system instead
                // of any class named inside the URL.
                intent.setComponent(null);
                intent.setSelector(null);
            }
            // 启动微信支付
            startActivity(intent);
        } catch (Exception e) {
            // When parsing or launching fails, the activity finishes at once, and onDestroy then
            // resumes the paused script and shows the views again.
            Logger.log(TAG, e);
            finish();
        }

        mIsOnCreate = true;
        // 存储处于微信支付中的标记
        new SettingsStore(AppContext.getContext()).putBoolean("is_paying_script", true);
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "onDestroy");
        // 恢复脚本
        ScriptController.getInstance().getRunner().resume();
        // 显示所有视图
        ScriptEngineRunnerProxy.newInstance(getApplication()).showAllView();
        // 清除微信支付中的标记
        new SettingsStore(AppContext.getContext()).putBoolean("is_paying_script", false);
        // Script state is restored before the superclass call, so it happens whichever way the
        // activity ends.
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume, mIsOnCreate=" + mIsOnCreate);

        if (mIsOnCreate) {
            // onCreate之后，及时更新记录
            mIsOnCreate = false;
            // This timestamp is the base for the 500 ms check on the next resume.
            mResumeTimeMillis = System.currentTimeMillis();
        } else {
            // 再次回到本界面时视为支付结束，直接返回
            // 间隔过短则忽略，防止误判
            if(System.currentTimeMillis() - mResumeTimeMillis > 500){
                // A second resume 2000 ms after the first counts as the return from payment and
                // closes the screen. One only 300 ms later is ignored, and the activity keeps
                // waiting.
                Logger.log(TAG, "pay finished, return back");
                finish();
            }else{
                Logger.log(TAG, "too quick, ignore");
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.log(TAG, "onRestart");
    }
}
