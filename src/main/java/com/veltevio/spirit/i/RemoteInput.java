package com.veltevio.spirit.i;

/**
 * 通知动作上的一个输入项（回复框），只作 NotificationCompat.Action 的字段类型，没有人创建它。
 */
public class RemoteInput {
}
