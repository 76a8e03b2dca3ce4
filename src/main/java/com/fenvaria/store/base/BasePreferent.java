/*
 * Stores and reads string and primitive settings in Android SharedPreferences, either the app's
 * default file or a named private one chosen at construction. Each getter returns the caller's
 * default when the key is missing.
 */
package com.fenvaria.store.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Wraps one SharedPreferences file. The put methods write synchronously and return this, so
 * chained writes go to the same file.
 */
public class BasePreferent {

    private SharedPreferences shared;
    /**
     * Shared by both getInstance overloads. Whichever runs first decides the file, and later calls
     * return that object even if they name a different file or none.
     */
    private static BasePreferent instance;

    public static BasePreferent getInstance(Context context) {
        if (instance == null) {
            instance = new BasePreferent(context);
        }
        return instance;
    }

    public static BasePreferent getInstance(Context context, String fileName) {
        if (instance == null) {
            instance = new BasePreferent(context, fileName);
        }
        return instance;
    }

    public BasePreferent(Context context) {
        shared = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public BasePreferent(Context context, String fileName) {
        shared = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public synchronized BasePreferent putString(String key, String values) {
        // commit writes to storage before returning, so it blocks the calling thread. synchronized
        // makes puts through this object run one at a time.
        shared.edit().putString(key, values).commit();
        return this;
    }

    /**
     * Returns defaultValues when the key is absent. A key stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    public String getString(String key, String defaultValues) {
        return shared.getString(key, defaultValues);
    }

    public synchronized BasePreferent putLong(String key, long values) {
        shared.edit().putLong(key, values).commit();
        return this;
    }

    public long getLong(String key, long defaultValues) {
        return shared.getLong(key, defaultValues);
    }

    public synchronized BasePreferent putInt(String key, int values) {
        shared.edit().putInt(key, values).commit();
        return this;
    }

    public int getInt(String key, int defaultValues) {
        return shared.getInt(key, defaultValues);
    }

    public synchronized BasePreferent putFloat(String key, float values) {
        shared.edit().putFloat(key, values).commit();
        return this;
    }

    public float getFloat(String key, float defaultValues) {
        return shared.getFloat(key, defaultValues);
    }

    public synchronized BasePreferent putBoolean(String key, boolean values) {
        shared.edit().putBoolean(key, values).commit();
        return this;
    }

    public boolean getBoolean(String key, boolean defaultValues) {
        return shared.getBoolean(key, defaultValues);
    }

}
