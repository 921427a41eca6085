/*
 * Asks the server whether a newer app version exists and saves the returned control value and
 * version in preferences. From a pool thread, checkUpdateInBackground first runs
 * shouldCheckUpdate, then checkUpdate, then handleUpdateResult to pick the dialog.
 * shouldCheckUpdate clears the saved values once the running version catches up, and otherwise
 * allows a check only every six hours unless control 103 is saved. hasPendingUpdate and the red
 * dot read the control value that checkUpdate writes.
 */
package com.veltevio.spirit.navigation;

import android.content.Context;
import android.text.TextUtils;

import com.veltevio.spirit.network.RequestSender;
import com.veltevio.spirit.dialog.DialogManager;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.net.FeedbackCallback;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.net.PlatformManager;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.proto.UpdateProto;
import com.veltevio.spirit.request.NetworkInitializer;
import com.veltevio.spirit.taskutil.ThreadPool;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.util.VersionComparator;

/**
 * 检查更新
 */

public class CheckUpdateManager {

    /**
     * Preference keys shared by the save, read and reset steps: the version string, the control
     * value and the millisecond time of the last background check.
     */
    private static final String NEW_VERSION = "UPDATE_NEW_VERSION";

    private static final String NEW_VERSION_CONTROL = "UPDATE_NEW_VERSION_CONTROL";

    private static final String LAST_UPDATE_TIME = "LAST_UPDATE_TIME";

    /**
     * A single global listener, told after each successful check whether a new version exists; it
     * is skipped while null.
     */
    public static UpdateListener updateListener;

    public static boolean checkUpdate(final UpdateCheckCallback callback) {

        // The network layer is set up with the application context on every call, before the
        // request is sent.
        NetworkInitializer.init(AppContext.getContext());
        return RequestSender.sendUpdateCheck(new FeedbackCallback() {

            @Override
            public void onSuccess(NetResult result) {

                Logger.log("CheckUpdateManager", "onSuccess");
                UpdateProto.UpdateInfo data = (UpdateProto.UpdateInfo) result.data;
                // A success without an update payload is reported as a failure, so callers never
                // see success with null data.
                if (data == null) {
                    onFailure(result);
                    return;
                }

                int updateControl = data.getUpdateControl().getValue();
                // Any non-zero control counts as a new version; with zero, the saved version
                // becomes an empty string, which replaces any earlier one.
                boolean hasNewVersion = updateControl != 0;
                String version = hasNewVersion ? data.getVersion() : "";
                saveUpdateControl(updateControl, version);

                if (updateListener != null) {
                    updateListener.onUpdateChecked(hasNewVersion);
                }
                if (callback != null) {
                    callback.onFinished(true, result);
                }
            }

            @Override
            public void onFailure(NetResult result) {
                Logger.log("CheckUpdateManager", "onFailure" + result.toString());
                if (callback != null) {
                    callback.onFinished(false, result);
                }
            }

            @Override
            public void onProgress(int current, int total) {

            }
        });

    }

    public static void checkUpdateInBackground(final Context context) {

        ThreadPool.getInstance().execute(new Runnable() {

            @Override
            public void run() {

                if (!shouldCheckUpdate()) {
                    return;
                }
                checkUpdate(new UpdateCheckCallback() {

                    @Override
                    public void onFinished(boolean success, NetResult result) {

                        handleUpdateResult(context, success, result);
                    }
                });
            }
        });
    }

    /**
     * Failures stop here; on success the data is non-null, because checkUpdate turns null data
     * into a failure.
     */
    private static void handleUpdateResult(Context context, boolean success, NetResult result) {

        if (!success) {
            return;
        }
        UpdateProto.UpdateInfo data = (UpdateProto.UpdateInfo) result.data;
        int type = data.getUpdateControl().getValue();
        // Only control values 101, 102 and 103 open the dialog; zero or any other value shows
        // nothing.
        switch (type) {
            case 101:
            case 102:
            case 103:
                showUpdateDialog(context, data);
                break;
        }
    }

    public static boolean hasPendingUpdate() {

        return PreferenceUtils.getInt(NEW_VERSION_CONTROL, 0) != 0;
    }

    public static boolean shouldShowRedDot() { return hasPendingUpdate(); }

    /**
     * The control value is always overwritten, but a null version leaves the saved version as it
     * was.
     */
    public static void saveUpdateControl(int updateControl, String version) {

        PreferenceUtils.putInt(NEW_VERSION_CONTROL, updateControl);
        if (version != null) {
            PreferenceUtils.putString(NEW_VERSION, version);
        }
    }

    /**
     * Returns true when a background check should run. Example: saved version 2.1 and running 2.1
     * compare to 0, so control resets to 0 and the version to empty, and the six-hour rule then
     * decides.
     */
    private static boolean shouldCheckUpdate() {

        // 如果当前版本不低于上一次记录的更新版本，则不显示更新提醒
        String currentVersion = PlatformManager.appVersion;
        String lastVersion = PreferenceUtils.getString(
                NEW_VERSION, ""
        );
        Logger.log("CheckUpdateManager", "lastUpdateVersion:" + lastVersion);

        try {
            if (!TextUtils.isEmpty(currentVersion) && !TextUtils.isEmpty(lastVersion)) {
                int result = VersionComparator.compare(currentVersion, lastVersion);
                if (result >= 0) {
                    // 当前版本不低于上一次记录的版本，重置上一次版本信息
                    PreferenceUtils.putInt(NEW_VERSION_CONTROL, 0);
                    PreferenceUtils.putString(NEW_VERSION, "");
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // 更新控制为103时直接返回true，不检查时间
        int lastUpdateControl = PreferenceUtils.getInt(
                NEW_VERSION_CONTROL, 0
        );
        Logger.log("CheckUpdateManager", "lastUpdateControl:" + lastUpdateControl);
        // Saved control 103 allows a check on every call and leaves the saved time untouched.
        if (lastUpdateControl == 103) {
            return true;
        }

        // 如果距离上次更新大于6小时返回true
        long lastUpdateTime = PreferenceUtils.getLong(
                LAST_UPDATE_TIME, 0L
        );
        long currTime = System.currentTimeMillis();
        // The gap is absolute, so a saved time ahead of the clock also counts. With no saved time
        // the default 0 makes the gap the whole current epoch time, so the first check runs.
        long timeGap = Math.abs(lastUpdateTime - currTime);
        Logger.log("CheckUpdateManager", "timeGap " + timeGap);
        // 6 * 60 * 60 * 1000 = 21,600,000 ms, which fits in int.
        if (timeGap > (6 * 60 * 60 * 1000)) {
            // The time is saved before the request is sent, so a failed request still waits six
            // hours.
            PreferenceUtils.putLong(LAST_UPDATE_TIME, currTime);
            return true;
        }

        return false;
    }

    /**
     * The update dialog is showing: the background check waits 6 hours from now.
     */
    public static void markShown() {
        PreferenceUtils.putLong(LAST_UPDATE_TIME, System.currentTimeMillis());
    }

    public static void showUpdateDialog(Context context, UpdateProto.UpdateInfo updateInfo) {

        int updateControl = updateInfo.getUpdateControl().getValue();
        // These fields are only logged; the dialog receives the whole update info object.
        String version = updateInfo.getVersion();
        String description = updateInfo.getDescription();
        String checksum = "";
        String installUrl = "";
        // Checksum and install URL stay empty strings when there is no package info.
        if (updateInfo.getPackageInfo() != null) {
            checksum = updateInfo.getPackageInfo().getChecksum();
            installUrl = updateInfo.getPackageInfo().getInstallUrl();
        }
        Logger.log("CheckUpdateManager", "updateControl " + updateControl);
        Logger.log("CheckUpdateManager", "version " + version);
        Logger.log("CheckUpdateManager", "description " + description);
        Logger.log("CheckUpdateManager", "checksum " + checksum);
        Logger.log("CheckUpdateManager", "installUrl " + installUrl);

        DialogManager.showUpdate(
                updateInfo
        );
    }

    public interface UpdateListener {

        void onUpdateChecked(boolean hasNewVersion);
    }

    public interface UpdateCheckCallback {

        void onFinished(boolean success, NetResult result);
    }
}
