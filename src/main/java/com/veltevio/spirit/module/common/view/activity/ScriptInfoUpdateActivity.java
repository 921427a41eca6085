/*
 * Requests script info and, on success, opens the buy page, posts a SCRIPT_INFO_UPDATE event and
 * closes. Otherwise it shows a no-network state, and tapping that state retries. The loading flag
 * keeps only one request in flight, and each of the three callbacks resets it.
 */
package com.veltevio.spirit.module.common.view.activity;

import android.os.Bundle;
import android.view.View;

import com.veltevio.spirit.R;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.base.ResultCallback;
import com.veltevio.spirit.script.ScriptEvent;
import org.greenrobot.eventbus.EventBus;
import com.veltevio.spirit.navigation.ViewJumpManager;
import com.veltevio.spirit.script3.ScriptInfoManager;
import com.veltevio.spirit.view.titlebar.StateLayout;
import com.veltevio.spirit.view.titlebar.TitleBar;

public class ScriptInfoUpdateActivity extends LoadingActivity {
    protected TitleBar titleBar;
    protected StateLayout stateLayout;

    /**
     * True while a request is pending; loadScriptInfo ignores calls made during that time.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_only_no_net);
        titleBar = findViewById(R.id.activity_webview_title_bar);
        stateLayout = findViewById(R.id.activity_webview_state_layout);
        titleBar.setLeftImage(R.drawable.common_icon_title_bar_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setRightTextWithClick(R.string.common_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A tap on the no-network view arrives as CLICK_NO_NET and retries the request.
        stateLayout.setOnStateChangeListener(new StateLayout.OnStateChangeListener() {
            @Override
            public void onStateChanged(StateLayout.State newState) {
                if (newState == StateLayout.State.CLICK_NO_NET) {
                    loadScriptInfo();
                }
            }
        });

        // The no-network view is set first and is replaced by the loading view inside
        // loadScriptInfo.
        stateLayout.showNoNet();
        loadScriptInfo();
    }

    private void loadScriptInfo() {
        if (!loading) {
            loading = true;
            stateLayout.showLoading();
            ScriptInfoManager.getInstance().requestScriptInfo(new ResultCallback<ProductMessage.ScriptInfo>() {
                @Override
                public void onData(ProductMessage.ScriptInfo scriptInfo) {
                    // Success leaves this screen for the buy page and notifies EventBus
                    // subscribers that script info changed.
                    ViewJumpManager.openBuyPage(ScriptInfoUpdateActivity.this, true);
                    EventBus.getDefault().post(new
                            ScriptEvent().withType(ScriptEvent.EventType.SCRIPT_INFO_UPDATE));
                    finish();
                    loading = false;
                }

                // onComplete resets the flag and shows the no-network view, the same as onError.
                @Override
                public void onComplete() {
                    loading = false;
                    stateLayout.showNoNet();
                }

                @Override
                public void onError(int errorCode) {
                    loading = false;
                    stateLayout.showNoNet();
                }
            });
        }
    }
}
