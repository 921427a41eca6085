/*
 * Keeps one static receiver for the system volume-changed broadcast, added by register and removed
 * by unregister. Each change goes to onVolumeKey, which stops the script unless the user turned
 * that off, then tells the float view the direction. checkPermission is separate: it only checks
 * the overlay permission or asks for it.
 */
package com.veltevio.spirit.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;

import com.veltevio.spirit.floatview.ScriptEventNotifier;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.script.EngineMode;

/**
 * 音量键：脚本运行期间监听音量变化（音量键），按设置停止脚本，并通知浮窗。
 * 浮窗需要悬浮窗权限才能在游戏上重新出现，checkPermission 负责检查和申请。
 */
public class VolumeKeyHelper {

    private static final String TAG = "VolumeKeyHelper";

    static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    static final String EXTRA_VOLUME = "android.media.EXTRA_VOLUME_STREAM_VALUE";
    static final String EXTRA_PREV_VOLUME = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";

    private static BroadcastReceiver sReceiver;

    /**
     * 检查悬浮窗权限，未授权时打开系统授权页
     *
     * @return 是否已授权
     */
    public static boolean checkPermission(Activity activity) {
        // Below Android M the overlay permission is granted at install, so the check returns true
        // at once. Otherwise it opens the settings page and returns false even if the user grants
        // permission there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)) {
            return true;
        }
        Logger.log(TAG, "overlay permission missing, asking");
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        // Started from the activity itself, so no NEW_TASK flag is needed.
        activity.startActivity(intent);
        return false;
    }

    /**
     * 开始监听音量键（脚本开始运行时）
     */
    public static synchronized void register(Context context) {
        // Registering again while already listening does nothing, so there is at most one receiver
        // at a time.
        if (sReceiver != null) {
            return;
        }
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int volume = intent.getIntExtra(EXTRA_VOLUME, -1);
                int prev = intent.getIntExtra(EXTRA_PREV_VOLUME, -1);
                // Missing extras default to -1, and an unchanged level counts as up; for example,
                // volume 15 after 15 at the maximum gives up=true.
                onVolumeKey(volume >= prev);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_VOLUME_CHANGED);
        // From Android 13 a runtime receiver must state whether it is exported; EXPORTED lets it
        // get the system broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(sReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(sReceiver, filter);
        }
    }

    /**
     * 停止监听音量键（脚本结束时）
     */
    public static synchronized void unregister(Context context) {
        // Uses the application context to match the one used in register; resetting to null lets a
        // later register add the receiver again.
        if (sReceiver != null) {
            context.getApplicationContext().unregisterReceiver(sReceiver);
            sReceiver = null;
        }
    }

    /**
     * 一键停止打开时（默认打开）停止脚本；再通知浮窗
     */
    static void onVolumeKey(boolean up) {
        Logger.log(TAG, "volume key, up=" + up);
        // The stop depends on a preference that defaults to on; the float view is notified either
        // way.
        if (PreferenceUtils.getBoolean("IS_STOP_SPIRIT_BY_VOLUME_KEY_OPEN", true)) {
            try {
                EngineMode.getService().stopScript();
            } catch (RemoteException e) {
                Logger.log(TAG, e);
            }
        }
        ScriptEventNotifier.getInstance().onVolumeChange(up);
    }
}
