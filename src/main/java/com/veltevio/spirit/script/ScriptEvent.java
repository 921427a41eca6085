/*
 * EventBus message whose only state is its type, null until set. setType and withType both return
 * this, so an event is built and posted in one expression.
 */
package com.veltevio.spirit.script;

/**
 * 脚本事件，经 EventBus 发送
 */
public class ScriptEvent {

    public enum EventType {
        // 脚本开始运行
        SCRIPT_RUN_SUCCESS,
        // 脚本运行结束（正常结束、停止或出错）
        SCRIPT_RUN_END,
        // 脚本信息已更新
        SCRIPT_INFO_UPDATE
    }

    private EventType type;

    public ScriptEvent setType(EventType type) {
        this.type = type;
        return this;
    }

    public ScriptEvent withType(EventType type) {
        return setType(type);
    }

    public EventType getType() {
        return type;
    }
}
