package com.veltevio.spirit.script;

/**
 * ServiceManager 中各服务的键
 */
public class ServiceKeys {

    // 截屏进程 pid 上报服务（ScreenShotService）
    public static final String KEY_FOR_SCREEN_SHOT_PID = "screen_shot_pid";
}
