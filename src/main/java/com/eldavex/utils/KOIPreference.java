package com.eldavex.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.eldavex.athlete.KOIApplication;
import com.google.gson.Gson;

/**
 * Key/value store on the app's default SharedPreferences. Strings and booleans are stored
 * natively (the settings screen shares the boolean keys); other objects are stored as JSON.
 */
public class KOIPreference {

    private static final Gson GSON = new Gson();

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(KOIApplication.getContext());
    }

    /** Stores a value; null removes the key. */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, GSON.toJson(value));
        }
        editor.apply();
    }

    /** The stored value as the given type, or null when the key is absent. */
    public static <T> T get(String key, Class<T> type) {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(key)) {
            return null;
        }
        if (type == Boolean.class) {
            return type.cast(prefs.getBoolean(key, false));
        }
        String value = prefs.getString(key, null);
        if (type == String.class) {
            return type.cast(value);
        }
        return GSON.fromJson(value, type);
    }

    public static boolean get(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
