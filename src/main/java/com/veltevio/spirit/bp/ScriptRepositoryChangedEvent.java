package com.veltevio.spirit.bp;

/**
 * 脚本配置更新了，游戏库按手头的数据重画。
 */
public class ScriptRepositoryChangedEvent {
}
