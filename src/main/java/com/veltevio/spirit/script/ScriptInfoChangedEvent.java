/*
 * EventBus payload holding one ScriptInfo, fixed in the constructor and returned unchanged by
 * getScriptInfo; a null info is kept as given.
 */
package com.veltevio.spirit.script;

import com.veltevio.spirit.proto.ProductMessage.ScriptInfo;

/**
 * 脚本信息变化事件，经 EventBus 发送
 */
public class ScriptInfoChangedEvent {

    private final ScriptInfo scriptInfo;

    public ScriptInfoChangedEvent(ScriptInfo scriptInfo) {
        this.scriptInfo = scriptInfo;
    }

    public ScriptInfo getScriptInfo() {
        return scriptInfo;
    }
}
