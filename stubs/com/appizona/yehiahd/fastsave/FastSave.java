/*
 * A small working replacement for the FastSave library (com.appizona.yehiahd.fastsave), written
 * for this project. It keeps the app's flags in one SharedPreferences file. FastSave.init runs
 * once when the process starts; after that getInstance() gives the store.
 */
package com.appizona.yehiahd.fastsave;

import android.content.Context;
import android.content.SharedPreferences;

public class FastSave {
    private static final String PREFERENCES_NAME = "FastSave";

    private static FastSave instance;

    private final SharedPreferences preferences;

    private FastSave(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Opens the preferences through the application context, so the store does not hold on to an
     * activity.
     */
    public static void init(Context context) {
        instance = new FastSave(context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    public static FastSave getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void saveBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
