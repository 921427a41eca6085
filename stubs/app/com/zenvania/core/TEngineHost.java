/*
 * Stand-in for the closed script engine (com.zenvania.core): keys of the hosts map handed to each
 * engine connection.
 */
package com.zenvania.core;

public class TEngineHost {

    // 授权校验地址（许可证服务器）
    public static final String HOST_VERIFY = "host_verify";
    // 心跳地址
    public static final String HOST_HEARTBREAK = "host_heartbreak";
    // 反馈地址
    public static final String HOST_FEEDBACK = "host_feedback";
}
