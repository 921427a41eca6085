/*
 * Static helpers that read and write typed values in one private SharedPreferences file named by
 * PREFS_NAME. Each call looks the file up again through the application context. Writes use apply,
 * which commits in memory at once and saves to disk in the background.
 */
package com.veltevio.spirit.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltevio.spirit.util.AppContext;

/**
 * Static access to the app's one SharedPreferences file. SettingsStore writes the same file,
 * so every reader sees every write.
 */
public class PreferenceUtils {

    public static final String PREFS_NAME = "spirit_preferences";

    private static SharedPreferences prefs() {
        // Requires AppContext.getContext() to be non-null whenever any helper is called.
        return AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply does not report failure; a read right afterwards already sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key) {
        // A key that is missing reads as 0; getLong without a default behaves the same way, giving
        // 0L.
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        return getLong(key, 0L);
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // Under the SharedPreferences contract, a null value removes the key.
        prefs().edit().putString(key, value).apply();
    }
}
