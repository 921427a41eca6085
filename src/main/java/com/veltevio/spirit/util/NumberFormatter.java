package com.veltevio.spirit.util;

import java.util.Locale;

/**
 * A count in short form: below 10000 as it is, then "1.2万", then "3.4亿". A negative count
 * gives "".
 */
public class NumberFormatter {

    public static String format(long count) {
        if (count < 0) {
            return "";
        }
        if (count < 10000L) {
            return String.valueOf(count);
        }
        if (count < 100000000L) {
            return shorten(count / 10000.0) + "万";
        }
        return shorten(count / 100000000.0) + "亿";
    }

    private static String shorten(double value) {
        String s = String.format(Locale.ENGLISH, "%.1f", Math.floor(value * 10) / 10);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }
}
