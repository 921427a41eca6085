package com.veltevio.spirit.util;

import java.util.Locale;

/**
 * String helpers. Text formatting for labels: a String.format wrapper and a pass-through for text
 * that is already formatted.
 */
public class StringUtils {

    public static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        return String.format(Locale.getDefault(), format, args);
    }

    /**
     * Text that is already formatted is returned as it is (a '%' in it is not a format sign).
     */
    public static String format(String text) {
        return text == null ? "" : text;
    }
}
