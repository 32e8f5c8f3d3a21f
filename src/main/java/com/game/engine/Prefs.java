/*
 * Reads and writes int and boolean settings in one private SharedPreferences file named after the
 * app's package. Every call reopens that file through of, and each write uses apply, so it returns
 * before the value reaches disk.
 */
package com.game.engine;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's saved settings and progress, in its own SharedPreferences file. */
public final class Prefs {
    private Prefs() {
    }

    private static SharedPreferences of(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * A key that was never written reads as 0, and a boolean reads as false unless a default is
     * given.
     */
    public static int getInt(Context context, String key) {
        return of(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        of(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return of(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        of(context).edit().putBoolean(key, value).apply();
    }
}
