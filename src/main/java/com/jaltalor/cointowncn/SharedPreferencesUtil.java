/*
 * Reads and writes boolean flags in one app-private preferences file named by PREFS_NAME, fetching
 * it from the given Context on each call.
 */
package com.jaltalor.cointowncn;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private static final String PREFS_NAME = "cointowncn";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getPreferences(context).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // apply() saves in the background, but a following getBoolean already sees the new value.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
