package com.veltevio.spirit.floatbase;

/**
 * 浮窗事件，经 EventBus 发送
 */
public enum FloatViewEvent {
    // 音量键被按下
    VOLUME_CHANGE
}
