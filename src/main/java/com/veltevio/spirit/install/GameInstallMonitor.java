/*
 * Keeps one lazily created install monitor, reached through getInstance; its install and uninstall
 * callbacks pass the package name straight to the base monitor.
 */
package com.veltevio.spirit.install;

import com.veltevio.spirit.core.BaseGameMonitor;

public class GameInstallMonitor extends BaseGameMonitor {

    private static volatile GameInstallMonitor sInstance = null;

    public static GameInstallMonitor getInstance() {
        if (sInstance == null) {
            synchronized (GameInstallMonitor.class) {
                // This second null check runs under the lock, so two threads that both passed the
                // first check cannot each build an instance.
                if (sInstance == null) {
                    sInstance = new GameInstallMonitor();
                }
            }
        }

        return sInstance;
    }

    private GameInstallMonitor() {
    }

    @Override
    public void onGameUninstalled(String packageName) {
        super.onGameUninstalled(packageName);
    }

    @Override
    public void onGameInstalled(String packageName) {
        super.onGameInstalled(packageName);
    }
}
