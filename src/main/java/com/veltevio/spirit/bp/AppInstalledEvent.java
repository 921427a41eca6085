package com.veltevio.spirit.bp;

/**
 * 有应用安装或卸载（BaseGameMonitor 发出），游戏库重新加载。
 */
public class AppInstalledEvent {
}
