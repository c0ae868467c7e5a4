package com.dalrolor.v2ray.extension;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's default preferences as the v2ray side reads and writes them. Values are written with
 * commit(), so a service started right after a write reads the new value.
 */
public class DPreference {
    private final SharedPreferences preferences;

    public DPreference(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public Set<String> getStringSet(String key) {
        return new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
    }

    public void putStringSet(String key, Set<String> value) {
        // A copy is stored, because SharedPreferences must not see the caller's set change later.
        preferences.edit().putStringSet(key, new HashSet<>(value)).commit();
    }
}
