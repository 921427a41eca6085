package com.veltevio.spirit.provider;

/**
 * 运行时开关：disabled 时 ForwardingProvider 不再转发（查询为 null，写入为 0）。
 */
public class RuntimeState {
    public static volatile boolean disabled = false;
}
