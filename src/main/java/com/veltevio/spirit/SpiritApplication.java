/*
 * Runs once per process start: records the application in AppContext, installs component lifecycle
 * callbacks routed to a new LifecycleDispatcher, registers the game install monitor and starts the
 * time tick, in that order.
 */
package com.veltevio.spirit;

import android.app.Application;

import com.veltevio.spirit.install.GameInstallMonitor;
import com.veltevio.spirit.lifecycle.ComponentLifecycleCallbacks;
import com.veltevio.spirit.lifecycle.LifecycleDispatcher;
import com.veltevio.spirit.time.TimeUtils;
import com.veltevio.spirit.util.AppContext;

public class SpiritApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        ComponentLifecycleCallbacks.install(this, new LifecycleDispatcher());
        // 游戏安装/卸载监听，剩余时间每分钟刷新
        GameInstallMonitor.getInstance().register(this);
        TimeUtils.startTick();
    }
}
