/*
 * Shows an update prompt for the static updateInfo and, when the user confirms, downloads the APK
 * on a background thread and installs it. onCreate reads the force flag, the description and the
 * package data, builds the target path under the download directory and shows a ConfirmDialog. Its
 * confirm handler either installs a file that is already downloaded, or hides the buttons, shows
 * progress and starts the download. Progress callbacks are posted to a main-looper handler, which
 * updates the bar and, at completion, marks the file downloaded and restores the buttons. A failed
 * download posts a no-network dialog, which exits the app when the update is forced.
 */
package com.veltevio.spirit.module.common.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltevio.spirit.R;
import com.veltevio.spirit.proto.UpdateProto;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.config.AppConstants;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.dialog.ConfirmDialog;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.utils.ApkInstaller;
import com.veltevio.spirit.utils.AppUtils;
import com.veltevio.spirit.util.StringUtils;
import com.veltevio.spirit.util.FileUtils;
import com.veltevio.spirit.download.FileDownloader;
import com.veltevio.spirit.download.DownloadTask.DownloadListener;
import com.veltevio.spirit.navigation.CheckUpdateManager;

import java.io.File;

public class ApkUpdateActivity extends LoadingActivity {
    /**
     * A forced update makes the prompt non-cancelable, keeps the negative button hidden after
     * download and exits the app after a failed download.
     */
    private boolean forceUpdate = false;
    private String apkName = "";
    private String downloadUrl = "";
    /**
     * Set on the main thread when the progress callback reports completion; later confirms then
     * install directly instead of downloading again.
     */
    private boolean downloaded = false;
    private String apkPath = "";

    /**
     * Must be set before this activity starts; when it is null, onCreate finishes immediately.
     */
    public static UpdateProto.UpdateInfo updateInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(updateInfo == null){
            finish();
            return;
        }

        // Only update-control value 103 is treated as forced.
        forceUpdate = updateInfo.getUpdateControl().getValue() == 103;
        CheckUpdateManager.markShown();

        String updateMessage = updateInfo.getDescription();
        if(updateInfo.hasPackageInfo()){
            apkName = updateInfo.getPackageInfo().getApkName();
            downloadUrl = updateInfo.getPackageInfo().getInstallUrl();
        }

        // Without an install URL there is nothing to download, so the activity closes without
        // showing a dialog.
        if(TextUtils.isEmpty(downloadUrl)){
            finish();
            return;
        }

        // Only the last path segment of apkName is kept, and an empty, '.' or '..' name is
        // replaced by the current time in milliseconds, so the file lands directly in the download
        // directory; e.g. 'a/b/game.apk' becomes 'game.apk'.
        String fileName = TextUtils.isEmpty(apkName) ? "" : new File(apkName).getName();
        if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
            fileName = "" + System.currentTimeMillis();
        }
        apkPath = SpiritStorageConfig.downloadDir + fileName;

        // Bound to the main looper so the download thread can post UI updates back to the main
        // thread.
        final Handler handler = new Handler(getMainLooper());
        final ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setTitle(getString(R.string.update_title));
        confirmDialog.setPositiveText(getString(R.string.update_yes_btn_str));
        confirmDialog.setNegativeText(getString(R.string.update_no_btn_str));
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.setMessage(updateMessage);
        confirmDialog.setCancelable(!forceUpdate);
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(Dialog dialog, Context context) {
                // A repeat confirm after a finished download reinstalls the same file rather than
                // downloading it again.
                if(downloaded){
                    ApkInstaller.install(ApkUpdateActivity.this,new File(apkPath));
                } else {
                    dialog.findViewById(R.id.common_dialog_btn_neg).setVisibility(View.GONE);
                    dialog.findViewById(R.id.common_dialog_btn_pos).setVisibility(View.GONE);
                    dialog.findViewById(R.id.common_dialog_download_progress).setVisibility(View.GONE);
                    final ProgressBar progressBar = dialog.findViewById(R.id.common_dialog_download_progress_bar);
                    final TextView tips = dialog.findViewById(R.id.common_dialog_download_tips);
                    tips.setText(StringUtils.format("%s", getString(R.string.update_progress, 0) + "%"));
                    dialog.findViewById(R.id.common_dialog_download_layout).setVisibility(View.VISIBLE);
                    // The download call runs on this thread; a false result is reported through
                    // the handler as a no-network dialog.
                    new Thread(){
                        @Override
                        public void run() {
                            if(!FileDownloader.download(downloadUrl, apkPath, new DownloadListener() {
                                @Override
                                public void onProgress(final int totalLength, final int currentLength, final Object... args) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Computed in float so integer division does not
                                            // truncate to 0 before scaling; e.g. 2500 of 10000
                                            // bytes gives 0.25 * 100 = 25.
                                            int percent = (int)(currentLength * 1.0f / totalLength * 100);
                                            progressBar.setProgress(percent);
                                            tips.setText(StringUtils.format("%s", getString(R.string.update_progress, percent) + "%"));
                                            // Completion is detected only when the current length
                                            // equals the total. That step sets the file
                                            // permissions, flips downloaded, swaps the progress
                                            // layout back for the buttons and starts installation.
                                            if (currentLength == totalLength) {
                                                FileUtils.setPermissions(apkPath, AppConstants.APK_FILE_MODE);
                                                downloaded = true;
                                                dialog.findViewById(R.id.common_dialog_download_layout).setVisibility(View.GONE);
                                                // For a forced update the negative button stays
                                                // invisible but keeps its space in the layout.
                                                dialog.findViewById(R.id.common_dialog_btn_neg).setVisibility(forceUpdate ? View.INVISIBLE : View.VISIBLE);
                                                dialog.findViewById(R.id.common_dialog_btn_pos).setVisibility(View.VISIBLE);
                                                ((TextView)dialog.findViewById(R.id.common_dialog_btn_pos)).setText(R.string.update_install_btn_str);
                                                ApkInstaller.install(ApkUpdateActivity.this,new File(apkPath));
                                            }
                                        }
                                    });
                                }
                            })){
                                handler.post(new Runnable() { @Override public void run() { showNoNetDialog(forceUpdate); } });
                            }
                        }
                    }.start();
                }
            }

            @Override
            public void onCancel(Dialog dialog, Context context) {
                dialog.dismiss();
                finish();
            }
        });
        DialogManager.show(this, confirmDialog);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * exitOnConfirm receives forceUpdate: confirming either leaves the app entirely or just closes
     * this activity.
     */
    protected void showNoNetDialog(final boolean exitOnConfirm) {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.setTitle(getString(R.string.common_tips));
        confirmDialog.setCancelable(true);
        confirmDialog.setPositiveText(getString(R.string.i_got_it));
        confirmDialog.setMessage(getString(R.string.common_no_net));
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(Dialog dialog, Context context) {
                if (exitOnConfirm) {
                    exitApp();
                } else {
                    dialog.dismiss();
                    finish();
                }
            }

            @Override
            public void onCancel(Dialog dialog, Context context) {

            }
        });
        DialogManager.show(this, confirmDialog);
    }

    /**
     * Sends the user to the home screen before killing this app's process.
     */
    private void exitApp(){
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_HOME);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
        AppUtils.killApp(this, getPackageName());
    }
}
