/*
 * Builds Android log tags from class names and writes debug, error and verbose messages to the
 * system log.
 */
package com.eldavex.utils;

import android.util.Log;

public class KOILogUtils {

    /**
     * Longer simple names are cut to their first 23 characters, so a 30-character class name keeps
     * 23.
     */
    private static final int MAX_TAG_LENGTH = 23;

    public static String makeLogTag(Class<?> cls) {
        String tag = cls.getSimpleName();
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public static void LOGD(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void LOGE(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void LOGV(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
