/*
 * Keeps the PDF417 demo licence key in the private snap_prefs preferences. getPDF417DemoKey
 * returns null until savePDF417DemoKey has stored a key, and apply writes the change to disk in
 * the background.
 */
package com.bellator.snapcentral.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    private static final String PREFS_NAME = "snap_prefs";
    private static final String PDF417_DEMO_KEY = "pdf417_demo_key";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPDF417DemoKey(Context context) {
        return getPreferences(context).getString(PDF417_DEMO_KEY, null);
    }

    public static void savePDF417DemoKey(Context context, String key) {
        getPreferences(context).edit().putString(PDF417_DEMO_KEY, key).apply();
    }
}
