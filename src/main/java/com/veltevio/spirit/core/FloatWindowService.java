/*
 * Runs the script-hosting foreground service and prepares its start. prepareStart runs on the main
 * thread before a game starts and picks one of three paths: the overlay permission hint, the
 * in-game sandbox hint or the loading float. Only the loading path returns true. When the service
 * runs, onCreate marks it running and tries to go foreground, onStartCommand starts the sprite
 * float view and closes the loading float, and onDestroy stops the script, the float view and
 * screen capture. sVirtualHintConfirmed carries a confirmed sandbox hint from the dialog callback
 * into the next prepareStart.
 */
package com.veltevio.spirit.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.veltevio.spirit.R;
import com.veltevio.spirit.bo.GameInfo;
import com.veltevio.spirit.floatview.DefaultFloatView;
import com.veltevio.spirit.i.NotificationCompat;
import com.veltevio.spirit.ingame.InGameDataProvider;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.screenshot.ScreenshotManager;
import com.veltevio.spirit.util.AppContext;
import com.veltevio.spirit.window.BaseFloatView;
import com.veltevio.spirit.window.Dialogs;
import com.veltevio.spirit.window.FloatViewManager;

/**
 * 浮窗服务：游戏启动后由 EngineMode.start 打开。作为前台服务（常驻通知）托管脚本运行，
 * 并打开小精灵浮窗（DefaultFloatView）。引擎的 shell server 也以它的类名作为回报的运行类。
 * 服务停止时停止脚本并收起浮窗。
 * 启动游戏前（prepareStart）：没有悬浮窗权限时提示去开启（10007），游戏内模式提示沙盒运行（10006），
 * 之后显示加载游戏浮窗（10005），浮窗服务起来后收起它。
 */
public class FloatWindowService extends Service {

    private static final String TAG = "FloatWindowService";
    private static final String CHANNEL_ID = "spirit_float_window";
    public static final int NOTIFICATION_ID = 10086;

    public static final int TAG_LOADING_GAME = 10005;
    public static final int TAG_VIRTUAL_ENVIRONMENT_HINT = 10006;
    public static final int TAG_FLOAT_PERMISSION_HINT = 10007;
    public static final String PREF_NEED_SHOW_VIRTUAL_HINT = "SPKEY_NEED_SHOW_VIRTUAL_ENVIRONMENT_HINT_DIALOG";

    /**
     * Volatile, so isRunning called from any thread sees the latest value set by onCreate or
     * onDestroy.
     */
    private static volatile boolean sRunning = false;
    // 沙盒提示已被确认的游戏，下一次 prepareStart 直接放行
    private static String sVirtualHintConfirmed = null;

    public static boolean isRunning() {
        return sRunning;
    }

    /**
     * 启动游戏前的提示；要提示时显示提示浮窗并返回 false（答复后由提示再调 EngineMode.start），
     * 否则显示加载游戏浮窗并返回 true。在主线程调用。
     */
    public static boolean prepareStart(final GameInfo game) {
        final Context context = AppContext.getContext();
        FloatViewManager.Controller controller = FloatViewManager.getInstance().getController();
        // The runtime overlay check exists only from Android M onward. Without permission this
        // call never starts the game, whatever the user answers: "go" opens the settings page and
        // "cancel" only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            Logger.log(TAG, "no overlay permission, hint");
            Dialogs.DialogConfig config = new Dialogs.DialogConfig();
            config.title = context.getString(R.string.float_permission_hint_title);
            config.content = context.getString(R.string.float_permission_hint_content);
            config.cancelText = context.getString(R.string.float_permission_hint_cancel);
            config.goText = context.getString(R.string.float_permission_hint_go);
            config.cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log(TAG, "overlay permission refused, game not started");
                }
            };
            config.goListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOverlaySettings(context);
                }
            };
            if (controller.showNow(TAG_FLOAT_PERMISSION_HINT, config) == null) {
                // 没有权限时提示浮窗也可能加不上，直接去授权页
                openOverlaySettings(context);
            }
            return false;
        }
        // The sandbox hint applies only in IN_GAME mode while the preference is on (default true),
        // and not for a game just confirmed. For example, after the user confirms game A, the next
        // prepareStart for A skips the hint.
        if (EngineMode.getMode() == EngineMode.Mode.IN_GAME
                && PreferenceUtils.getBoolean(PREF_NEED_SHOW_VIRTUAL_HINT, true)
                && !game.packageName.equals(sVirtualHintConfirmed)) {
            Dialogs.DialogConfig config = new Dialogs.DialogConfig();
            config.listener = new Dialogs.DialogConfig.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    sVirtualHintConfirmed = game.packageName;
                    EngineMode.start(game);
                }
            };
            // If the hint float cannot be shown, the code falls through and shows the loading
            // float, so the game starts without the hint.
            if (controller.showNow(TAG_VIRTUAL_ENVIRONMENT_HINT, config) != null) {
                return false;
            }
        }
        // Cleared on each pass that reaches the loading float, so a confirmation covers one start
        // only; the next start of the same game shows the hint again.
        sVirtualHintConfirmed = null;
        // Prevents a second loading float when one is already showing, for example on the start
        // retried after the sandbox hint.
        if (FloatViewManager.getInstance().findView(TAG_LOADING_GAME) == null) {
            controller.showNow(TAG_LOADING_GAME, null);
        }
        return true;
    }

    private static void openOverlaySettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is required because the context here is the application context, not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A device without the overlay settings screen throws ActivityNotFoundException, a
            // RuntimeException, which is logged so prepareStart still returns normally.
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Logger.log(TAG, e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before startForeground, so isRunning reports true even if going foreground fails.
        sRunning = true;
        Logger.log(TAG, "onCreate");
        try {
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (RuntimeException e) {
            // 前台服务被系统拒绝时仍以普通服务运行
            Logger.log(TAG, e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, "onStartCommand, game " + EngineMode.getGamePackage());
        // 小精灵浮窗：已打开时它只把浮窗重新显示出来
        startService(new Intent(this, DefaultFloatView.class));
        // Once the service handles a start, it closes the loading float that prepareStart opened.
        BaseFloatView loading = FloatViewManager.getInstance().findView(TAG_LOADING_GAME);
        if (loading != null) {
            loading.close();
        }
        // NOT_STICKY: if the process is killed, the service is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        // Stays null below Android O, where channels do not exist, or when the notification
        // manager is unavailable.
        String channelId = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Creating a channel with an existing id does not duplicate it, so calling this on
                // each onCreate is fine.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.float_service_channel), NotificationManager.IMPORTANCE_LOW));
                channelId = CHANNEL_ID;
            }
        }
        RemoteViews content = new RemoteViews(getPackageName(), R.layout.float_notification);
        content.setTextViewText(R.id.float_notification_text, getString(R.string.float_service_running));
        // Builds the foreground notification as ongoing and not auto-cancelled; the low priority
        // matters only below O, where the channel's importance does not apply.
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.float_notification_icon)
                .setContent(content)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }

    /**
     * 屏幕转向时截屏按新尺寸重建
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScreenshotManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only and offers no binding.
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        sRunning = false;
        try {
            // Stops the script through the engine service first; a RemoteException is logged and
            // the rest of the shutdown still runs.
            EngineMode.getService().stopScript();
        } catch (RemoteException e) {
            Logger.log(TAG, e);
        }
        stopService(new Intent(this, DefaultFloatView.class));
        // 停止截屏，下次运行重新授权
        InGameDataProvider.getInstance().release();
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }
}
