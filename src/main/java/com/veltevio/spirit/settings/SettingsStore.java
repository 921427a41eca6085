package com.veltevio.spirit.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltevio.spirit.prefs.PreferenceUtils;

/**
 * Key/value settings on a given context, kept in the same file as PreferenceUtils.
 */
public class SettingsStore {

    private final SharedPreferences prefs;

    public SettingsStore(Context context) {
        this.prefs = context.getSharedPreferences(PreferenceUtils.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
