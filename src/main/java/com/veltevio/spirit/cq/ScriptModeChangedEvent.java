package com.veltevio.spirit.cq;

/**
 * 引擎模式切换了（模式弹窗发出），游戏库重画模式行和底部提示。
 */
public class ScriptModeChangedEvent {
}
