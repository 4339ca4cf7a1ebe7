/*
 * Reads the action bar height from the context's theme.
 */
package com.eldavex.utils;

import android.content.Context;
import android.content.res.TypedArray;

import com.eldavex.athlete.R;

public class KOIUIUtils {

    /** The theme's action bar height in px. */
    public static int calculateActionBarSize(Context ctx) {
        TypedArray a = ctx.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        int size = a.getDimensionPixelSize(0, 0);
        // The TypedArray must be recycled after reading. A theme without the attribute yields the
        // default of 0.
        a.recycle();
        return size;
    }
}
