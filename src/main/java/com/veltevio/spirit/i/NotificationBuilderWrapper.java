package com.veltevio.spirit.i;

/**
 * Style 的钩子拿到的构建器。
 */
public interface NotificationBuilderWrapper {
}
