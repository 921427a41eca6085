/*
 * Reads a Notification's extras Bundle by reflection on the declared field. When the field is
 * null, an empty Bundle is created and stored back, so writes into it reach the notification. Any
 * reflection failure gives null.
 */
package com.veltevio.spirit.i;

import android.app.Notification;
import android.os.Bundle;

import java.lang.reflect.Field;

/**
 * API 16-18：Notification 的 extras 字段还是隐藏的，经反射读取。
 */
class NotificationCompatJellybean {

    static Bundle getExtras(Notification notif) {
        try {
            Field field = Notification.class.getDeclaredField("extras");
            field.setAccessible(true);
            Bundle extras = (Bundle) field.get(notif);
            if (extras == null) {
                extras = new Bundle();
                field.set(notif, extras);
            }
            return extras;
        } catch (Exception e) {
            return null;
        }
    }
}
