/*
 * Turns a minute count into Chinese day, hour and minute text, leaving out any part that is zero.
 */
package com.veltevio.spirit.helper;

/**
 * A duration in minutes as text, e.g. 1505 gives "1天1小时5分钟" and 60 gives "1小时".
 */
public class DurationFormatter {

    public static String format(long minutes) {
        // Zero and negative counts both give the zero-minute text.
        if (minutes <= 0) {
            return "0分钟";
        }
        long days = minutes / (24 * 60);
        // Hours are the remainder of the day: 1505 % 1440 = 65, and 65 / 60 = 1. The minutes are
        // 1505 % 60 = 5. An input of 1440 gives only the day part.
        long hours = minutes % (24 * 60) / 60;
        long mins = minutes % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("天");
        }
        if (hours > 0) {
            sb.append(hours).append("小时");
        }
        if (mins > 0) {
            sb.append(mins).append("分钟");
        }
        return sb.toString();
    }
}
