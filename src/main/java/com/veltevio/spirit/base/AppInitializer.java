/*
 * Runs background work tied to app start-up and to the task page. scheduleCleanup arms a one-time
 * delayed job. The job is posted on the main looper and then handed to the ThreadPool, and it
 * deletes splash images that no record in the serialized splash cache points to, plus old apk
 * downloads. onActivityReady starts the splash ad fetch and the update check.
 * requestBalanceRefresh queries the honey balance and answers a failure, whether reported by the
 * callback or by the send itself, with a single EventBus control message.
 */
package com.veltevio.spirit.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.ia.SplashAdManager;
import com.veltevio.spirit.ja.HoneyManager;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.model.PersistedRecord;
import com.veltevio.spirit.navigation.CheckUpdateManager;
import com.veltevio.spirit.navigation.UpdateModels;
import com.veltevio.spirit.net.NetCallbackAdapter;
import com.veltevio.spirit.net.NetResult;
import com.veltevio.spirit.proto.ResponseMessage;
import com.veltevio.spirit.task.net.TaskApi;
import com.veltevio.spirit.taskutil.ThreadPool;
import com.veltevio.user.model.UserManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 启动过程中的后台工作：闪屏时安排清理旧文件，主界面起来后拉闪屏广告并在后台检查更新；
 * 任务页的蜜豆余额刷新。
 */
public class AppInitializer {

    private static final String TAG = "AppInitializer";

    /**
     * 清理在闪屏开始后这么久才做，不和启动时的请求抢
     */
    private static final long CLEANUP_DELAY = 5 * 1000L;

    /**
     * 闪屏图片没有被缓存引用、且超过这个时间没改过才删（刚下载还没写进缓存的不会被删）
     */
    private static final long SPLASH_IMAGE_MAX_AGE = 24 * 60 * 60 * 1000L;

    /**
     * 下载目录里的 apk 放了这么久就删
     */
    private static final long APK_MAX_AGE = 7 * 24 * 60 * 60 * 1000L;

    /**
     * 余额刷新失败时发给余额按钮的控制码，按钮收到后停止转圈
     */
    public static final int BALANCE_REFRESH_FAILED = 102;

    /**
     * Guarded by the class lock of scheduleCleanup and never reset, so every later call in the
     * same process returns at once.
     */
    private static boolean cleanupScheduled = false;

    /**
     * 安排一次清理（每个进程一次）：删掉不再用的闪屏图片和过期的安装包
     */
    public static synchronized void scheduleCleanup() {
        if (cleanupScheduled) {
            return;
        }
        cleanupScheduled = true;
        // The delay is counted on the main looper, but the file work is passed to a pool thread so
        // the disk scan does not run on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        cleanSplashImages();
                        cleanOldApks();
                    }
                });
            }
        }, CLEANUP_DELAY);
    }

    /**
     * 主界面起来后：拉取闪屏广告（下次启动展示），后台检查更新
     */
    public static void onActivityReady(Activity activity) {
        Logger.log(TAG, "onActivityReady " + activity.getClass().getSimpleName());
        SplashAdManager.requestSplashAds();
        CheckUpdateManager.checkUpdateInBackground(activity);
    }

    /**
     * 重新查询蜜豆余额：成功后存下余额并通知用户信息已刷新（余额按钮重读余额），失败发控制码让按钮停下
     */
    public static void requestBalanceRefresh() {
        // When queryHoneyCounts returns false, the failure code is posted at once below, the same
        // way onFailure does it.
        boolean sent = TaskApi.queryHoneyCounts(new NetCallbackAdapter() {
            @Override
            public void onSuccess(NetResult result) {
                // The balance is stored before refreshUserInfo so that the button reads the new
                // value when it is told to reload.
                ResponseMessage.Response response = (ResponseMessage.Response) result.data;
                Logger.log(TAG, "balance: " + response.getHoneyCountsRes().getBalance());
                HoneyManager.getInstance().setBalance(response.getHoneyCountsRes().getBalance());
                UserManager.getInstance().refreshUserInfo();
            }

            @Override
            public void onFailure(NetResult result) {
                Logger.log(TAG, "balance refresh failed: " + result);
                postBalanceRefreshFailed();
            }
        });
        if (!sent) {
            postBalanceRefreshFailed();
        }
    }

    private static void postBalanceRefreshFailed() {
        // Subscribers recognise this message by updateControl, here BALANCE_REFRESH_FAILED (102).
        UpdateModels.ControlHolder holder = new UpdateModels.ControlHolder();
        holder.updateControl = BALANCE_REFRESH_FAILED;
        EventBus.getDefault().post(holder);
    }

    private static void cleanSplashImages() {
        // listFiles gives null when the directory is missing or unreadable, and that ends the
        // splash cleanup.
        File[] files = new File(SpiritStorageConfig.splashDir).listFiles();
        if (files == null) {
            return;
        }
        List<PersistedRecord> records = readSplashCache();
        if (records == null) {
            // 缓存正在写或读不出来，这次不动
            return;
        }
        // The record labels are used as file paths; both they and the listed files are turned into
        // absolute paths so they are compared in the same form.
        Set<String> used = new HashSet<>();
        for (PersistedRecord record : records) {
            if (record.label != null && record.label.length() > 0) {
                used.add(new File(record.label).getAbsolutePath());
            }
        }
        // The cache file may sit in the splash directory, so it is excluded by path and the
        // cleanup never deletes the records it just read.
        String cacheFile = new File(SpiritStorageConfig.splashConfigFile).getAbsolutePath();
        long now = System.currentTimeMillis();
        for (File file : files) {
            String path = file.getAbsolutePath();
            // All four tests must pass: an image last changed 30 hours ago and named by no record
            // is deleted, while an unreferenced one changed 2 hours ago stays.
            if (file.isFile() && !path.equals(cacheFile) && !used.contains(path)
                    && now - file.lastModified() > SPLASH_IMAGE_MAX_AGE) {
                Logger.log(TAG, "delete unused splash image " + path + ": " + file.delete());
            }
        }
    }

    /**
     * 闪屏缓存里的记录；没有缓存文件时为空表，读失败时为 null
     */
    @SuppressWarnings("unchecked")
    private static List<PersistedRecord> readSplashCache() {
        File file = new File(SpiritStorageConfig.splashConfigFile);
        // A missing cache means no image is in use, so the empty list lets every image that is old
        // enough go; null stops the cleanup instead.
        if (!file.exists()) {
            return new ArrayList<>();
        }
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            return (List<PersistedRecord>) ois.readObject();
        } catch (Exception e) {
            Logger.log(TAG, e);
            return null;
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static void cleanOldApks() {
        // Only regular files ending in .apk that sit directly in the download directory are
        // checked; subdirectories are not searched.
        File[] files = new File(SpiritStorageConfig.downloadDir).listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            // APK_MAX_AGE is 604,800,000 ms (7 days), measured from the last-modified time; the
            // log shows whether the delete succeeded.
            if (file.isFile() && file.getName().endsWith(".apk") && now - file.lastModified() > APK_MAX_AGE) {
                Logger.log(TAG, "delete old apk " + file.getAbsolutePath() + ": " + file.delete());
            }
        }
    }
}
