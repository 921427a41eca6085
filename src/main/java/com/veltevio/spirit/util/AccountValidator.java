/*
 * Checks account names and contact details against fixed patterns; each check trims the input
 * first, and null never matches.
 */
package com.veltevio.spirit.util;

import java.util.regex.Pattern;

/**
 * 账号、联系方式的格式检查
 */
public class AccountValidator {

    // 字母开头，字母数字下划线，4-20 位
    private static final Pattern USER_NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{3,19}$");
    // 大陆手机号
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    // 5-10 位，不与 11 位手机号重叠
    private static final Pattern QQ = Pattern.compile("^[1-9]\\d{4,9}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean isUserName(String text) {
        return matches(USER_NAME, text);
    }

    public static boolean isPhoneNumber(String text) {
        return matches(PHONE, text);
    }

    public static boolean isPhone(String text) {
        return isPhoneNumber(text);
    }

    public static boolean isQq(String text) {
        return matches(QQ, text);
    }

    public static boolean isEmail(String text) {
        return matches(EMAIL, text);
    }

    private static boolean matches(Pattern pattern, String text) {
        // Trimming means " a123 " passes as a user name, while "1abc" fails because it starts with
        // a digit.
        return text != null && pattern.matcher(text.trim()).matches();
    }
}
