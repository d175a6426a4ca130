/*
 * Static string settings over one SharedPreferences. init must run first, as App.onCreate does,
 * since every method uses the stored instance.
 */
package ixnolix.app.common;

import android.content.SharedPreferences;

/**
 * String settings kept in the app's SharedPreferences, which App hands in.
 */
public class Prefs {

    private static SharedPreferences preferences;

    static void init(SharedPreferences shared) {
        preferences = shared;
    }

    public static boolean has(String key) {
        return preferences.contains(key);
    }

    public static String get(String key) {
        return preferences.getString(key, null);
    }

    public static void put(String key, String value) {
        // apply writes to disk in the background, but get sees the new value immediately.
        preferences.edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
