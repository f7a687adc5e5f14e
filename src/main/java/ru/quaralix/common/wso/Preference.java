/*
 * Static helpers that fetch the default SharedPreferences from the given Context on every call, so
 * no state is kept here; hasPreferenceKey lets a caller tell a stored false or 0 apart from a key
 * never written.
 */
package ru.quaralix.common.wso;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings kept in the app's default SharedPreferences. A missing key reads as false or 0.
 */
public class Preference {
    public static boolean hasPreferenceKey(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }
}
