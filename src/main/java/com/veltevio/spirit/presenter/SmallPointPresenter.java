/*
 * Drives the small float point. toggleScript starts or stops the script through EngineMode's
 * service and shows loading. EventBus then delivers script and float-view events on the main
 * thread, which switch the view to running or idle and set the running flag. toggleScript's branch
 * therefore depends on the last event received. hideFloatWindow hides the window, first showing a
 * hint dialog unless the user has opted out.
 */
package com.veltevio.spirit.presenter;

import android.os.Build;
import android.os.RemoteException;
import android.view.View;

import com.veltevio.spirit.window.Dialogs;
import com.veltevio.spirit.window.FloatViewManager;
import com.veltevio.spirit.script.ScriptEvent;
import com.veltevio.spirit.floatbase.FloatViewEvent;
import com.veltevio.spirit.contract.SmallPointContract;
import com.veltevio.spirit.script3.ScriptConfigManager;
import com.veltevio.spirit.util.ToastUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.veltevio.spirit.ingame.InGameDataProvider;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.prefs.PreferenceUtils;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.statistics.StatisticsManager;

/**
 * 小精灵浮窗的Presenter
 *
 */
public class SmallPointPresenter implements SmallPointContract.Presenter {

    private SmallPointContract.View view;

    private boolean running = false;  // 是否正在运行

    public SmallPointPresenter(SmallPointContract.View view) {
        this.view = view;
        this.view.setPresenter(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void toggleScript() {
        try {
            // running is not changed here. It flips only on SCRIPT_RUN_SUCCESS, SCRIPT_RUN_END or
            // a volume stop, so a second tap before the success event takes the start branch
            // again.
            if (!running) {
                // 打开脚本
                StatisticsManager.getInstance().newEvent().put("from_where", "1")
                        .report(1000);

                // 统一上报脚本开始执行，数子为脚本id
                StatisticsManager.getInstance().newEvent()
                        .put("script_id", String.valueOf(ScriptConfigManager.getInstance().getScriptId()))
                        .report(1801);

                // Loading stays visible until a script event switches the view to running or idle,
                // or until starting fails.
                view.showLoading();

                // 前台游戏模式
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && EngineMode.getMode() == EngineMode.Mode.IN_GAME) {
                    // In in-game mode on Lollipop and above, the start waits for
                    // InGameDataProvider. onSuccess cannot pass startScript's exception to the
                    // outer RemoteException catch, so it catches Exception itself and falls back
                    // to idle.
                    InGameDataProvider.getInstance().request(new InGameDataProvider.Callback() {
                        @Override
                        public void onSuccess() {
                            try {
                                int scriptId = ScriptConfigManager.getInstance().getScriptId();
                                Logger.debug("SmallPointPresenter",
                                        "get binder server to run script, id = " + scriptId);
                                EngineMode.getService().startScript(scriptId);
                            } catch (Exception e) {
                                Logger.error("SmallPointPresenter", "get binder server ex = " + e.getMessage());
                                e.printStackTrace();
                                view.showIdle();
                            }
                        }

                        @Override
                        public void onFailure() {
                            // 设备缺少截屏功能
                            ToastUtils.show("此设备缺少必要的截屏功能，将无法正常运行脚本");
                            view.showIdle();
                        }
                    });
                } else {
                    // Outside that mode, the script starts at once with the configured script id.
                    EngineMode.getService().startScript(ScriptConfigManager.getInstance().getScriptId());
                }
            } else {
                // Stopping also shows loading, and the SCRIPT_RUN_END event later switches the
                // view to idle.
                view.showLoading();
                // 关闭脚本
                EngineMode.getService().stopScript();
            }
        } catch (RemoteException e) {
            // If the service call fails, the view is put back into the state that matches running,
            // replacing the loading state shown earlier.
            e.printStackTrace();
            if (running) {
                view.showRunning();
            } else {
                view.showIdle();
            }
        }
    }

    @Override
    public void hideFloatWindow() {
        // 隐藏浮窗
        if (!PreferenceUtils.getBoolean("NEVER_SHOW_HIDE_SPIRIT_DIALOG", false)) {
            StatisticsManager.getInstance().report(1806);
            Dialogs.DialogConfig config = new Dialogs.DialogConfig();
            // Because the dialog is not cancelable, the user must pick one of its two buttons, and
            // both of them hide the float window.
            config.setCancelable(false);
            config.message = "可从小精灵中打开游戏再次唤出浮窗";
            config.leftText = "不再提示";
            config.rightText = "我知道了";
            config.leftListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceUtils.putBoolean("NEVER_SHOW_HIDE_SPIRIT_DIALOG", true);
                    FloatViewManager.getInstance().getController().hide();
                }
            };
            config.rightListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FloatViewManager.getInstance().getController().hide();
                }
            };
            // Tag 100001 makes FloatViewFactory build a CommonFloatDialog from this config.
            FloatViewManager.getInstance().getController().show(100001, config);
        } else {
            FloatViewManager.getInstance().getController().hide();
        }
    }

    /**
     * EventBus消息回调
     *
     * @param event 事件类型
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFloatViewEventReceived(FloatViewEvent event) {
        // Only VOLUME_CHANGE is handled; all other float view events reach default and are
        // ignored.
        switch (event) {
            case VOLUME_CHANGE:
                // If auto-hide is on and volume-stop is off, the volume key shows or hides the window.
                // If volume-stop is on (default true), the window is shown idle and running is
                // cleared without calling stopScript. If both are off, only the log runs.
                if (PreferenceUtils.getBoolean("IS_HIDE_VIEW_WHEN_RUNNING_AND_SHOW_BY_VOLUME_KEY_SWITCH_OPEN", false)
                        && !PreferenceUtils.getBoolean("IS_STOP_SPIRIT_BY_VOLUME_KEY_OPEN", true)) {
                    // 隐藏
                    view.hideOnVolume();
                } else if (PreferenceUtils.getBoolean("IS_STOP_SPIRIT_BY_VOLUME_KEY_OPEN", true)) {
                    running = false;
                    // 显示浮窗
                    view.showFloatView();
                    // 显示空闲
                    view.showIdle();
                }
                Logger.debug("SmallPointPresenter", "VOLUME_CHANGE is show");
                break;
            default:
                break;
        }
    }


    /**
     * 脚本事件
     *
     * @param scriptEvent 脚本事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScriptEventReceived(ScriptEvent scriptEvent) {
        // 脚本运行具体状态更新
        if (scriptEvent.getType() == ScriptEvent.EventType.SCRIPT_RUN_SUCCESS) {
            // 脚本运行成功
            StatisticsManager.getInstance().report(1802);
            // 运行中小精灵自动隐藏功能打开，则直接隐藏运行中的小精灵
            if (PreferenceUtils.getBoolean("IS_HIDE_VIEW_WHEN_RUNNING_AND_SHOW_BY_VOLUME_KEY_SWITCH_OPEN", false)) {
                // With auto-hide on, the view is hidden before showRunning. running is set last,
                // so the next toggle takes the stop branch.
                view.hideView();
                Logger.debug("SmallPointPresenter", "onScriptEventReceived is hide");
            }
            Logger.debug("SmallPointPresenter", "run success");
            view.showRunning();
            // 修改按钮状态
            running = true;
        } else if (scriptEvent.getType() == ScriptEvent.EventType.SCRIPT_RUN_END) {
            // SCRIPT_RUN_END clears running and brings the window back in the idle state; any
            // other event type is ignored.
            running = false;
            // 显示浮窗
            view.showFloatView();
            // 显示空闲
            view.showIdle();
            Logger.debug("SmallPointPresenter", "run end");
        }
    }
}
