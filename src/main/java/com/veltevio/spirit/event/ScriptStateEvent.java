package com.veltevio.spirit.event;

/**
 * 脚本购买/授权状态变化事件（网页支付完成等），经 EventBus 发送
 */
public class ScriptStateEvent {
}
