package com.bellator.snapcentral;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of every screen. It keeps the chosen Locale in preferences, applies it before the screen's
 * views are made and refreshes the screen's texts through onRefreshLocale whenever the screen is
 * shown or the locale changes.
 */
public abstract class AbsActivity extends Activity {

    private static final String PREFS_NAME = "locale_prefs";
    private static final String PREF_LOCALE = "locale";

    protected abstract void onRefreshLocale(Locale locale);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLocale(getLocale());
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyLocale(getLocale());
        onRefreshLocale(getLocale());
    }

    /**
     * Saves the locale for every screen, applies it to this one and refreshes its texts.
     */
    protected void changeLocale(Locale locale) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_LOCALE, locale.toLanguageTag()).apply();
        applyLocale(locale);
        onRefreshLocale(locale);
    }

    /**
     * The chosen locale, or the device's when none was chosen.
     */
    protected Locale getLocale() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String languageTag = preferences.getString(PREF_LOCALE, null);
        return languageTag == null ? Locale.getDefault() : Locale.forLanguageTag(languageTag);
    }

    @SuppressWarnings("deprecation")
    private void applyLocale(Locale locale) {
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    /**
     * Asks at run time for the camera and microphone permissions that are not granted yet.
     */
    protected void allPermission() {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (!missing.isEmpty())
            requestPermissions(missing.toArray(new String[0]), 0);
    }
}
