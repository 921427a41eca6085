package com.veltevio.spirit.i;

import android.app.Notification;

/**
 * Style 的钩子拿到的构建器：可直接改系统的 Notification.Builder。
 */
public interface NotificationBuilderWrapper {
    Notification.Builder getBuilder();
}
