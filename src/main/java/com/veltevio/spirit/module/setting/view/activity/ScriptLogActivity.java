/*
 * Shows the current script's log file and lets the user share it. onCreate builds the path from
 * LogFormats.scriptLogFormat and the script id, reads the file on a new thread and shows the
 * loading state. The thread then sends message 100 to a Handler created on the main thread. The
 * Handler calls showLog, which shows the text or a no-log state and shows or hides the share
 * button. Sharing sends the file as a FileProvider URI in an ACTION_SEND intent, with read
 * permission granted.
 */
package com.veltevio.spirit.module.setting.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltevio.spirit.R;
import com.veltevio.spirit.base.LoadingActivity;
import com.veltevio.spirit.config.LogFormats;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.statistics.StatisticsManager;
import com.veltevio.spirit.view.titlebar.StateLayout;
import com.veltevio.spirit.view.titlebar.TitleBar;
import com.veltevio.spirit.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class ScriptLogActivity extends LoadingActivity implements View.OnClickListener {

    static String feedbackTopic = "#\u8ddf\u8fdb\u95ee\u9898\u4e0a\u62a5#";

    @BindView(R.id.script_log_title_bar)
    TitleBar mTitleBar;
    @BindView(R.id.script_log_content)
    TextView mContent;
    @BindView(R.id.script_log_state_layout)
    StateLayout mStateLayout;

    /**
     * Stays null when the file is missing, cannot be read, or readBytes returns null. showLog
     * treats null and empty text alike.
     */
    private String logContent = null;
    private String logFilePath;

    // Message 100 is sent once the log file has been read, or could not be
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                showLog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script_log);
        ButterKnife.bind(this);
        // Locale.ENGLISH fixes the formatting locale, so the path does not vary with the device
        // language.
        logFilePath = String.format(Locale.ENGLISH, LogFormats.scriptLogFormat, ScriptConfigManager.getInstance().getScriptId());
        // Reading starts before initViews, but the result arrives through the main-thread handler,
        // so showLog runs only after onCreate has finished initViews.
        readLog();
        initViews();
    }

    private void readLog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] content;
                try {
                    if (FileUtils.exists(logFilePath)) {
                        content = FileUtils.readBytes(logFilePath);
                        if (content != null) {
                            logContent = new String(content);
                        }
                    }

                    // Message 100 is sent whether or not the file existed, so a missing file also
                    // ends the loading state.
                    if (handler != null) {
                        handler.sendEmptyMessage(100);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read error still sends message 100 with logContent null, which shows the
                    // no-log state.
                    if (handler != null) handler.sendEmptyMessage(100);
                }
            }
        }).start();
    }

    private void initViews() {
        if (mStateLayout != null) {
            mStateLayout.showLoading();
        }

        if (mTitleBar != null) {
            mTitleBar.setTitle(R.string.setting_script_log);
            mTitleBar.setLeftImage(R.drawable.common_icon_title_bar_back, this);
            // The share button is added here and hidden again by showLog when there is no log.
            mTitleBar.setRightTextWithClick(R.string.common_share, this);
        }
    }

    private void showLog() {
        // Null or empty text shows the no-log wording and hides share. Otherwise the overlay is
        // removed and share appears.
        if (TextUtils.isEmpty(logContent)) {
            mStateLayout.showNoDataWording(R.string.state_no_log);
            mTitleBar.hideRightText();
        } else {
            mStateLayout.showNone();
            mTitleBar.showRightText();
        }

        if (mContent != null && !TextUtils.isEmpty(logContent)) {
            mContent.setText(logContent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_img:
                finish();
                break;
            case R.id.right_text:
                shareLog();
                break;
        }
    }

    private void shareLog() {
        try {
            // The statistics report is sent before the URI is built, so it is counted even when
            // sharing then fails.
            StatisticsManager.getInstance().report(1317);
            // The authority is the package name plus .fileprovider. If no matching provider covers
            // this path, getUriForFile throws and the catch below logs the message.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(logFilePath));

            Intent it = new Intent();
            it.setAction(Intent.ACTION_SEND);
            it.putExtra(Intent.EXTRA_STREAM, uri);
            it.setType("text/plain");
            // Lets the receiving app read the content URI.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(it);
        } catch (Exception e) {
            Logger.error("ScriptLogActivity", e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops a pending message 100 so showLog does not run after the activity is destroyed.
            handler.removeMessages(100);
            handler = null;
        }
    }
}
