/*
 * Shows short toasts, from either a string resource id or literal text, in the given context.
 */
package com.eldavex.utils;

import android.content.Context;
import android.widget.Toast;

public class KOIToastUtils {

    public static void toast(Context ctx, int stringRes) {
        Toast.makeText(ctx, stringRes, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }
}
