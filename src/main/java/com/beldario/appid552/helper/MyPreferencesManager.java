/*
 * Reads and writes single typed values of the default SharedPreferences by key. Every save goes
 * through apply, which updates memory at once and writes to disk in the background, so a load
 * right after a save already sees the new value. Missing numbers load as 0 and missing booleans as
 * false, so a stored zero and an absent key look alike to callers.
 */
package com.beldario.appid552.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * The app's preferences: the default SharedPreferences, which MainJsonHelper and PopUpActivity
 * also read directly. A missing string loads as "", a missing string set as null.
 */
public class MyPreferencesManager {
    SharedPreferences preferences;

    public MyPreferencesManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String loadStringPreferences(String key) {
        return preferences.getString(key, "");
    }

    public void saveStringPreferences(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int loadIntPreferences(String key) {
        return preferences.getInt(key, 0);
    }

    public void saveIntPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long loadLongPreferences(String key) {
        return preferences.getLong(key, 0);
    }

    public void saveLongPreferences(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public float loadFloatPreferences(String key) {
        return preferences.getFloat(key, 0);
    }

    public void saveFloatPreferences(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public boolean loadBooleanPreferences(String key) {
        return preferences.getBoolean(key, false);
    }

    public void saveBooleanPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public Set<String> loadStringSet(String key) {
        // Gives null rather than an empty set for a missing key, so every caller must check for
        // null before using the result.
        return preferences.getStringSet(key, null);
    }

    public void saveStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }
}
