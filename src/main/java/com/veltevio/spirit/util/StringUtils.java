package com.veltevio.spirit.util;

import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtils {

    public static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        return String.format(Locale.getDefault(), format, args);
    }
}
