/*
 * Static getters and setters over one private preferences file, each call fetching the file by
 * name from the Context it is given. Every getter returns its default when the key is absent. A
 * key written with one type and read with another makes the platform throw ClassCastException.
 */
package com.renvevan.sharedspaceapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings, all kept in the one preferences file "config".
 * Writes are committed at once, so a value is on disk when the setter returns.
 */
public class SpUtils {

    private static final String SP_NAME = "config";

    /**
     * Any Context works, since the file is found by name: an Activity and the Application see the
     * same values.
     */
    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getSp(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        // commit writes before returning, so a call on the main thread waits on storage.
        getSp(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return getSp(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        getSp(context).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getSp(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getSp(context).edit().putBoolean(key, value).commit();
    }
}
