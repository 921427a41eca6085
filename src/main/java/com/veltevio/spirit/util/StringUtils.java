package com.veltevio.spirit.util;

/**
 * String helpers.
 */
public class StringUtils {

    public static String format(String format, Object... args) {
        return DateFormatter.format(format, args);
    }
}
