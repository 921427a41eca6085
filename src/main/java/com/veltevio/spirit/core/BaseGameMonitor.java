/*
 * Registers a package broadcast receiver for an application context and turns add and remove
 * broadcasts into onGameInstalled and onGameUninstalled. Both handlers change StateManager's
 * installed flag only when the package is EngineMode's current game. Both always post an
 * AppInstalledEvent, so the game library reloads for any package. The handlers are public and can
 * also be called directly.
 */
package com.veltevio.spirit.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.veltevio.spirit.bp.AppInstalledEvent;
import com.veltevio.spirit.log.Logger;
import com.veltevio.spirit.script.EngineMode;
import com.veltevio.spirit.state.StateManager;

import org.greenrobot.eventbus.EventBus;

/**
 * 游戏安装/卸载监听：注册应用安装、卸载广播，通知游戏库刷新并更新当前游戏的安装状态
 */
public class BaseGameMonitor {

    private static final String TAG = "BaseGameMonitor";

    // 注册所在的 Application；换了一个（进程重启）就重新注册
    private Context registeredWith;

    protected BaseGameMonitor() {
    }

    /**
     * 注册应用安装、卸载广播（应用启动时调用一次）
     */
    public synchronized void register(Context context) {
        // Compares application contexts by identity: repeated calls with the same application
        // return early, so each application instance gets one receiver.
        if (registeredWith == context.getApplicationContext()) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri data = intent.getData();
                // Package broadcasts carry a package:<name> data Uri, so the scheme-specific part
                // is the package name; a broadcast without data is dropped.
                String packageName = data == null ? null : data.getSchemeSpecificPart();
                if (packageName == null) {
                    return;
                }
                // 覆盖安装会先收到带 EXTRA_REPLACING 的卸载广播，不算卸载
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                // An add broadcast is handled even when it is part of a replacement, so an update
                // counts as an install.
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                    onGameInstalled(packageName);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && !replacing) {
                    onGameUninstalled(packageName);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // Stored before registering; nothing here unregisters the receiver, so it stays for the
        // life of that application context.
        registeredWith = context.getApplicationContext();
        registeredWith.registerReceiver(receiver, filter);
    }

    public void onGameInstalled(String packageName) {
        Logger.log(TAG, "installed " + packageName);
        if (packageName.equals(EngineMode.getGamePackage())) {
            StateManager.getInstance().setAppInstalled(true);
        }
        EventBus.getDefault().post(new AppInstalledEvent());
    }

    public void onGameUninstalled(String packageName) {
        Logger.log(TAG, "uninstalled " + packageName);
        if (packageName.equals(EngineMode.getGamePackage())) {
            StateManager.getInstance().setAppInstalled(false);
        }
        EventBus.getDefault().post(new AppInstalledEvent());
    }
}
