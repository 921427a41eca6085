package com.veltevio.spirit.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats a server time stamp with the given pattern.
 */
public class TimeFormatter {

    // 小于此值的时间戳按秒计（以毫秒计则早于1973年）
    private static final long SECONDS_LIMIT = 100000000000L;

    /**
     * @param time seconds or milliseconds since 1970 (the server sends seconds); 0 or less
     *             gives ""
     */
    public static String format(long time, SimpleDateFormat format) {
        if (time <= 0) {
            return "";
        }
        long millis = time < SECONDS_LIMIT ? time * 1000L : time;
        return format.format(new Date(millis));
    }
}
