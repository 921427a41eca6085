package com.veltevio.spirit.util;

import java.util.Locale;

/**
 * Text formatting for labels: a String.format wrapper, a pass-through for text that is already
 * formatted, and a short size text for byte counts.
 */
public class DateFormatter {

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

    /**
     * A byte count as short text, e.g. 12582912 gives "12M" and 1536 gives "1.5K"; 0 or less
     * gives "".
     */
    public static String format(long bytes) {
        if (bytes <= 0) {
            return "";
        }
        String[] units = {"B", "K", "M", "G", "T"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String number = String.format(Locale.ENGLISH, "%.1f", value);
        if (number.endsWith(".0")) {
            number = number.substring(0, number.length() - 2);
        }
        return number + units[unit];
    }
}
