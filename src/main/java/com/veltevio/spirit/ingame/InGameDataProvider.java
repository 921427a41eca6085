/*
 * A process-wide singleton that gives the in-game script engine its view of the device: screen
 * captures, the foreground and running apps, starting and killing apps, and collecting touch
 * points. Capturing needs screen-recording consent. request queues the caller, opens
 * ScreenCaptureActivity, and on its answer stores the ScreenshotManager and calls every queued
 * callback. Until then, and again after release, the screenshot methods give null or a failed
 * callback and init reports false. screenshotManager is copied to a local before use, so a
 * concurrent release cannot null it partway through a call.
 */
package com.veltevio.spirit.ingame;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.veltevio.spirit.launcher.AppLauncher;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.screenshot.ScreenCaptureActivity;
import com.veltevio.spirit.screenshot.ScreenshotManager;
import com.veltevio.spirit.script2.ImageCallback;
import com.veltevio.spirit.util.AppContext;
import com.zenvania.apputils.ingame.IInGameDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 游戏内模式（引擎模式 4）的数据来源：截屏（经 ScreenCaptureActivity 取得录屏授权后由
 * ScreenshotManager 截取）、前台应用、启动和结束应用、采集触摸点。
 * 小精灵开始脚本前先 request 截屏授权，授权后才运行脚本。
 */
public class InGameDataProvider implements IInGameDataProvider {

    private static final String TAG = "InGameDataProvider";

    private static volatile InGameDataProvider sInstance;

    // 录屏授权已取得，ScreenshotManager 在截屏
    private volatile ScreenshotManager screenshotManager;
    /**
     * Callbacks waiting for a consent answer. They are touched only inside synchronized (pending).
     */
    private final List<Callback> pending = new ArrayList<>();
    /**
     * Main-looper handler. catchTouchPoints adds its window and runs its timed removal on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 截屏授权的结果
     */
    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    public static InGameDataProvider getInstance() {
        if (sInstance == null) {
            synchronized (InGameDataProvider.class) {
                if (sInstance == null) {
                    sInstance = new InGameDataProvider();
                }
            }
        }
        return sInstance;
    }

    private InGameDataProvider() {
    }

    /**
     * 取得截屏授权：已授权时直接成功，否则打开授权页；授权结果交给所有还在等的请求
     */
    public void request(Callback callback) {
        // When consent is already held, no activity is launched.
        if (screenshotManager != null) {
            callback.onSuccess();
            return;
        }
        synchronized (pending) {
            pending.add(callback);
        }
        Logger.log(TAG, "request: asking for screen capture");
        // Each call that finds no manager launches the consent screen, even while an earlier
        // request is still waiting. The first answer settles every callback queued by then.
        ScreenCaptureActivity.launch(AppContext.getContext(), new ScreenCaptureActivity.ScreenCaptureCallback() {
            @Override
            public void onSuccess(ScreenshotManager manager) {
                // Stored before the callbacks run, so a callback that calls isReady or
                // takeScreenshot already sees the manager.
                screenshotManager = manager;
                Logger.log(TAG, "screen capture granted");
                for (Callback c : takePending()) {
                    c.onSuccess();
                }
            }

            @Override
            public void onFailed() {
                Logger.log(TAG, "screen capture failed");
                for (Callback c : takePending()) {
                    c.onFailure();
                }
            }
        });
    }

    /**
     * Copies and clears under the lock, and the callbacks run afterwards outside it. A callback
     * that calls request again therefore does not change the list being iterated.
     */
    private List<Callback> takePending() {
        synchronized (pending) {
            List<Callback> copy = new ArrayList<>(pending);
            pending.clear();
            return copy;
        }
    }

    /**
     * 是否已能截屏
     */
    public boolean isReady() {
        return screenshotManager != null;
    }

    /**
     * 停止截屏，之后需要重新授权
     */
    public void release() {
        // The field is cleared before stopping, so other callers see no manager rather than one
        // that is stopping.
        ScreenshotManager manager = screenshotManager;
        screenshotManager = null;
        if (manager != null) {
            manager.stop();
        }
    }

    @Override
    public boolean init() {
        // Only reports readiness; it does not start the consent flow.
        return isReady();
    }

    @Override
    public String getForegroundAppPackageName() {
        ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // On recent Android releases this list is limited to the caller's own processes, so the
        // answer there may be this app or null.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // Returns the first package of the first foreground process, or the process
                    // name when the package list is empty.
                    return p.pkgList != null && p.pkgList.length > 0 ? p.pkgList[0] : p.processName;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isAppForeground(String expectPkgName) {
        return expectPkgName != null && expectPkgName.equals(getForegroundAppPackageName());
    }

    @Override
    public boolean isAppRunning(String expectPkgName) {
        if (expectPkgName == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                // Matches either the process name or any package loaded in the process, so a
                // process with a suffixed name still counts through its package list.
                if (expectPkgName.equals(p.processName)) {
                    return true;
                }
                if (p.pkgList != null) {
                    for (String pkg : p.pkgList) {
                        if (expectPkgName.equals(pkg)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean startApp(String expectPkgName) {
        // A null package gives false without calling AppLauncher.
        return expectPkgName != null && AppLauncher.launch(expectPkgName);
    }

    @Override
    public void killApp(String expectPkgName) {
        ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && expectPkgName != null) {
            Logger.log(TAG, "killApp " + expectPkgName);
            // killBackgroundProcesses only ends processes in the background; an app in the
            // foreground is not ended by it.
            am.killBackgroundProcesses(expectPkgName);
        }
    }

    /**
     * 当前画面的原始数据文件；未授权时为 null
     */
    @Override
    public String takeScreenshot() {
        ScreenshotManager manager = screenshotManager;
        // Returns whatever captureRawPath gives, null included.
        return manager == null ? null : manager.captureRawPath();
    }

    /**
     * 把当前画面按旋转方式 mode（0/1/2）写成 PNG；未授权时回调失败
     */
    @Override
    public void takeScreenshot(String path, int mode, ImageCallback imageCallback) {
        ScreenshotManager manager = screenshotManager;
        if (manager != null) {
            manager.capture(path, mode, imageCallback);
            return;
        }
        Logger.log(TAG, "takeScreenshot: no screen capture for " + path);
        try {
            // Without consent, the callback still gets an answer, with false. onSendImage declares
            // RemoteException, which is only logged.
            imageCallback.onSendImage(path, false);
        } catch (RemoteException e) {
            Logger.log(TAG, e);
        }
    }

    /**
     * 在全屏透明浮层上采集用户的按下点，采满 waitList 个或 time 毫秒后结束（在主线程调用时不等待）
     */
    @Override
    public void catchTouchPoints(final int time, final List<Point> points, final int waitList) {
        // Released when the layer is removed or could not be added. Callers off the main thread
        // wait on it.
        final CountDownLatch done = new CountDownLatch(1);
        final Context context = AppContext.getContext();
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // An empty View draws nothing. With PixelFormat.TRANSLUCENT, the screen below stays
        // visible through the full-screen layer.
        final View layer = new View(context);
        // The attachment check lets this run more than once without removing the view twice. Extra
        // countDown calls on an open latch do nothing.
        final Runnable remove = new Runnable() {
            @Override
            public void run() {
                if (layer.isAttachedToWindow()) {
                    wm.removeView(layer);
                }
                done.countDown();
            }
        };
        layer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first finger's down is recorded. Moves, ups and further fingers are
                // consumed but ignored.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    synchronized (points) {
                        points.add(new Point((int) event.getRawX(), (int) event.getRawY()));
                        // A waitList of 0 or less means no count limit, so only the time ends
                        // collection. With waitList 3, the third tap removes the layer at once.
                        if (waitList > 0 && points.size() >= waitList) {
                            // Cancels the pending timeout before removing the layer now.
                            mainHandler.removeCallbacks(remove);
                            remove.run();
                        }
                    }
                }
                return true;
            }
        });
        // Adding the window is posted to the main thread, so WindowManager is only used from there
        // whichever thread calls this.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // TYPE_APPLICATION_OVERLAY is needed from Android 8, TYPE_PHONE before that.
                // Without overlay permission, addView throws, and the catch ends collection at
                // once.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
                try {
                    wm.addView(layer, params);
                } catch (RuntimeException e) {
                    Logger.log(TAG, e);
                    done.countDown();
                    return;
                }
                // The timer starts only once the layer is up. A negative time is treated as 0, so
                // the layer goes on the next turn of the loop.
                mainHandler.postDelayed(remove, Math.max(0, time));
            }
        });
        // Waiting on the main thread would block the looper that adds and removes the layer. So a
        // main-thread caller returns at once, and points are added later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                // Waits the collection time plus one second of slack: a time of 5000 allows at
                // most 6000 ms, which covers the delay before the posted add runs.
                done.await(Math.max(0, time) + 1000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
