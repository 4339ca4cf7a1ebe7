/*
 * Looks up strings, colours, drawables and dimensions through the application context, so callers
 * need no Context of their own. Each lookup fetches the Resources again from KOIApplication.
 */
package com.eldavex.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.eldavex.athlete.KOIApplication;

/** Resource lookups through the app context. */
public class KOIResourceUtils {

    private static Resources res() {
        return KOIApplication.getContext().getResources();
    }

    public static String getString(int resId) {
        return res().getString(resId);
    }

    public static String[] getStringArray(int resId) {
        return res().getStringArray(resId);
    }

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(KOIApplication.getContext(), colorRes);
    }

    /** The drawable, or null when the id is 0 or unknown. */
    public static Drawable getDrawable(int drawableRes) {
        // Id 0 is never a valid resource, so it returns null without asking the framework.
        if (drawableRes == 0) {
            return null;
        }
        try {
            return ContextCompat.getDrawable(KOIApplication.getContext(), drawableRes);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** [0] = screen width, [1] = screen height, in px. */
    public static int[] getScreenSize() {
        // The sizes are those the display metrics report for the current configuration.
        DisplayMetrics metrics = res().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int getDimensionPixelSize(int dimenRes) {
        // This is the framework's pixel-size conversion, which keeps a non-zero dimension at least
        // 1 px.
        return res().getDimensionPixelSize(dimenRes);
    }

    public static int getDimensionInPx(int dimenRes) {
        // Math.round of the float dimension gives the nearest pixel, e.g. 10.6 px becomes 11 and
        // 0.4 px becomes 0.
        return Math.round(res().getDimension(dimenRes));
    }
}
