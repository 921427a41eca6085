/*
 * Holds the script's identity settings and its remote configuration in a lazily created,
 * process-wide singleton. The constructor reads fixed values from a bundled JSON asset and the
 * cached download URL from preferences, and fetchConfig requests the remote config and keeps it in
 * memory. syncRemoteConfig applies that config: it stores the download URL and the forbidden flag
 * in preferences, updates the task-entrance flag, posts a change event, and shows a blocking
 * dialog when the status is 1. The dialog's main button either opens an installed companion
 * package or downloads and installs its package.
 */
package com.veltevio.spirit.script3;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.veltevio.spirit.R;
import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.proto.Protocol.ConfigResponse;
import com.veltevio.spirit.proto.Protocol.ScriptConfigMessage;
import com.veltevio.spirit.base.SimpleCallback;
import com.veltevio.spirit.bp.ScriptRepositoryChangedEvent;
import com.veltevio.spirit.base.ResultCallback;
import com.veltevio.spirit.dialog.DialogHost;
import com.veltevio.spirit.window.Dialogs;
import com.veltevio.spirit.launcher.AppLauncher;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.script.ScriptRequests;
import com.veltevio.spirit.statistics.StatisticsManager;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.PackageUtils;
import com.veltevio.spirit.util.FileUtils;
import com.veltevio.spirit.util.ToastUtils;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.download.DownloadManager;
import com.veltevio.spirit.download.DownloadListener;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ScriptConfigManager {

    /**
     * Created on the first getInstance call; the constructor reads assets through AppContext, so
     * the app context must be available by then.
     */
    private static ScriptConfigManager instance;

    private int scriptId;
    private String authorDescription;
    private int spiritVersion;
    private boolean scriptLogOpen;
    private int channelId;
    private String downloadUrl;
    /**
     * Stays true until a remote config overrides it in syncRemoteConfig.
     */
    private boolean taskEntranceShown = true;

    /**
     * Set only by a successful fetch and never cleared in this class, so once it is filled
     * fetchConfig answers from memory without a request.
     */
    private ScriptConfigMessage cachedConfig;

    public static ScriptConfigManager getInstance() {
        if (instance == null) {
            synchronized (ScriptConfigManager.class) {
                if (instance == null) {
                    instance = new ScriptConfigManager();
                }
            }
        }
        return instance;
    }

    private ScriptConfigManager() {
        Context context = AppContext.get();
        try {
            // script_id, author_description and spirit_version are required; if any read throws,
            // the catch leaves that field and every later one at its Java default (0, null or
            // false), so channelId becomes 0 rather than 100, and the preference write and URL
            // load are skipped.
            JSONObject scriptConfig = new JSONObject(FileUtils.readString(context.getAssets().open("spirit_config.json"), "utf-8"));
            this.scriptId = scriptConfig.getInt("script_id");
            this.authorDescription = scriptConfig.getString("author_description");
            this.spiritVersion = scriptConfig.getInt("spirit_version");
            if (scriptConfig.has("script_log_open")) {
                this.scriptLogOpen = scriptConfig.getBoolean("script_log_open");
            }
            if (scriptConfig.has("channel_id")) {
                this.channelId = scriptConfig.getInt("channel_id");
            } else {
                // A missing channel_id falls back to 100.
                this.channelId = 100;
            }
            // Mirrors the script id into preferences each time the singleton is built.
            PreferenceUtils.putInt("CACHE_SCRIPT_ID", scriptId);
            // A URL saved by an earlier syncRemoteConfig wins; otherwise the fallback URL ends
            // with the current Unix time in whole seconds.
            this.downloadUrl = PreferenceUtils.getString("XX_DOWNLOAD_URL_CACHE", "http://download.example/andl/dda.php?appid=YOUR_APP_ID&cid=100&t=" + System.currentTimeMillis() / 1000);
            Logger.log("ScriptConfigRepository", "mScriptId = " + scriptId);
            Logger.log("ScriptConfigRepository", "mChannelId = " + channelId);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public int getChannelId() {
        return channelId;
    }

    public String getAuthorDescription() {
        return authorDescription;
    }

    public int getScriptId() {
        return scriptId;
    }

    public int getSpiritVersion() {
        return spiritVersion;
    }

    public boolean isScriptLogOpen() {
        return scriptLogOpen;
    }

    /**
     * Answers from the cached config when present; otherwise it sends a request and reports
     * exactly one of onData, onComplete or onError. While nothing is cached, each call sends its
     * own request, because nothing here merges concurrent calls.
     */
    public void fetchConfig(final ResultCallback<ScriptConfigMessage> callback) {
        if (cachedConfig != null) {
            callback.onData(cachedConfig);
        } else if (!ScriptRequests.requestScriptConfig(this.scriptId, new FeedbackCallback() {
            @Override
            public void onFailure(NetResult result) {
                callback.onError(result.code);
            }

            @Override
            public void onProgress(int progress, int total) {

            }

            @Override
            public void onSuccess(NetResult result) {
                ConfigResponse response = (ConfigResponse) result.data;
                // Success needs both result 0 and response type 18; any other combination passes
                // the server's result code to onError.
                if (response.getResult() == 0 && response.getType() == 18) {
                    cachedConfig = response.getScriptConfig();
                    if (cachedConfig != null) {
                        callback.onData(cachedConfig);
                    } else {
                        // A successful reply without a config ends in onComplete and leaves the
                        // cache null, so the next call fetches again.
                        callback.onComplete();
                    }
                } else {
                    callback.onError(response.getResult());
                }
            }
        })) {
            // the request could not be sent
            callback.onError(1005);
        }
    }

    public boolean isSpiritForbidden() {
        return PreferenceUtils.getBoolean("IS_SPIRIT_FORBIDDEN", false);
    }

    public boolean isTaskEntranceShown() {
        return taskEntranceShown;
    }

    public boolean isMakeMoneyEnabled() { return isTaskEntranceShown(); }

    public boolean isScriptLogEnabled() { return isScriptLogOpen(); }

    /**
     * Every outcome ends in exactly one callback.onDone; failures and empty replies leave the
     * stored URL, the forbidden flag and the task-entrance flag unchanged.
     */
    public void syncRemoteConfig(final Context context, final SimpleCallback callback) {
        fetchConfig(new ResultCallback<ScriptConfigMessage>() {
            @Override
            public void onData(ScriptConfigMessage scriptConfig) {
                downloadUrl = scriptConfig.getDownloadUrl();
                PreferenceUtils.putString("XX_DOWNLOAD_URL_CACHE", downloadUrl);
                // The forbidden flag is written before the dialog is shown, so isSpiritForbidden
                // already returns true while the dialog is up; any status other than 1 clears the
                // flag.
                PreferenceUtils.putBoolean("IS_SPIRIT_FORBIDDEN", scriptConfig.getStatus() == 1);
                if (scriptConfig.getStatus() == 1) {
                    showInvalidDialog(context, scriptConfig.getMessage(), scriptConfig.getDownloadUrl());
                }

                taskEntranceShown = scriptConfig.getShowTaskEntrance();
                Logger.log("ScriptConfigRepository", "mIsTaskEntranceShow: " + taskEntranceShown);
                // The event is posted after the task-entrance flag changes, so listeners read the
                // new value.
                EventBus.getDefault().post(new ScriptRepositoryChangedEvent());

                callback.onDone();
            }

            @Override
            public void onComplete() {
                callback.onDone();
            }

            @Override
            public void onError(int errorCode) {
                callback.onDone();
            }
        });
    }

    /**
     * Reports statistic 1010 whenever a dialog is built, not when it is shown. The back key and
     * outside taps cannot close the dialog, so only its buttons dismiss it.
     */
    public Dialogs.DialogConfig buildInvalidDialog(final Context context, String message, final String url) {
        StatisticsManager.getInstance().report(1010);

        Dialogs.DialogConfig config = new Dialogs.DialogConfig();
        config.important = true;
        config.title = context.getString(R.string.main_text_spirit_invalid_dialog_title);
        config.content = TextUtils.isEmpty(message) ? context.getString(R.string.main_text_spirit_invalid_dialog_content) : message;
        config.cancelableOutside = false;
        config.dismissOnClick = true;
        config.cancelable = false;

        // The button layout is fixed at build time from whether the companion package is
        // installed. The click handler checks again, so if the package is installed while the
        // dialog is open, the click launches it.
        if (PackageUtils.isInstalled(context, "com.alnoVo")) {
            config.singleButton = true;
            config.rightButtonText = context.getString(R.string.main_text_spirit_invalid_dialog_button_open_xx);
        } else {
            config.singleButton = false;
            config.leftButtonText = context.getString(R.string.common_cancel);
            config.rightButtonText = context.getString(R.string.main_text_spirit_invalid_dialog_button_download_xx);
        }

        config.rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().report(1011);
                // Fills the shared downloadUrl field with a time-stamped fallback when it is
                // empty; later clicks and dialogs reuse that value.
                if (TextUtils.isEmpty(downloadUrl)) {
                    downloadUrl = "https://download.example/andl/dda.php?appid=YOUR_APP_ID&cid=100&t=" + System.currentTimeMillis() / 1000;
                }
                if (PackageUtils.isInstalled(context, "com.alnoVo")) {
                    AppLauncher.launch("com.alnoVo");
                } else {
                    // A non-empty url argument wins; when syncRemoteConfig passes an empty config
                    // URL, the cached or fallback downloadUrl is used.
                    DownloadManager.getInstance().download(TextUtils.isEmpty(url) ? downloadUrl : url,
                            SpiritStorageConfig.downloadDir,
                            context.getString(R.string.main_text_title_download_xx),
                            context.getString(R.string.main_text_content_download_xx),
                            "application/vnd.android.package-archive",
                            context.getString(R.string.main_text_hint_download_fail),
                            new DownloadListener() {
                                @Override
                                public void onProgress(int progress, int max) {
                                }

                                @Override
                                public void onSuccess(String filePath) {
                                    // Installation uses the application context, not the dialog's
                                    // context.
                                    AppLauncher.install(AppContext.get(), new File(filePath));
                                }

                                @Override
                                public void onFailure() {
                                    ToastUtils.show(context, "下载叉叉助手失败", true);
                                }
                            });
                }
            }
        };

        return config;
    }

    public void showInvalidDialog(Context context, String message, String url) {
        // The built config is handed to DialogHost under the id 100001.
        DialogHost.getInstance().show(100001, buildInvalidDialog(context, message, url));
    }
}
