package com.veltevio.spirit.base;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.router.Navigator;
import com.veltevio.spirit.util.ScreenUtils;
import com.veltevio.spirit.widget.statusview.StatusView;

/**
 * Base of the app's screens: a modal loading dialog, and the default answer to the taps on a
 * StatusView page (retry and go to login).
 */
public abstract class LoadingActivity extends Activity implements StatusView.StateListener {

    private static final String TAG = "LoadingActivity";

    private Dialog loadingDialog;

    /**
     * Shows the loading dialog; callable from any thread. A second call while it shows does
     * nothing. Back closes it, touches outside do not.
     */
    public void showLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (loadingDialog == null) {
                    loadingDialog = createLoadingDialog();
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });
    }

    public void dismissLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    public boolean isLoadingDialogShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    private Dialog createLoadingDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = ScreenUtils.dp2px(this, 20.0F);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#E6333333"));
        background.setCornerRadius(ScreenUtils.dp2px(this, 8.0F));
        content.setBackground(background);

        ProgressBar progressBar = new ProgressBar(this);
        content.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView text = new TextView(this);
        text.setText("加载中…");
        text.setTextColor(Color.WHITE);
        text.setPadding(0, padding / 2, 0, 0);
        content.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(content);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new GradientDrawable());
        }
        return dialog;
    }

    /**
     * Taps on a StatusView page of this screen: 5 (not logged in) opens the login screen, 3 and 4
     * (no net, failed) build the screen again, which loads its data again.
     */
    @Override
    public void onStateAction(int state) {
        Logger.log(TAG, getClass().getSimpleName() + " onStateAction " + state);
        switch (state) {
            case 5:
                Navigator.open("login_single_instance").navigate(this);
                break;
            case 3:
            case 4:
                recreate();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog left open would leak the window of this activity
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        super.onDestroy();
    }
}
