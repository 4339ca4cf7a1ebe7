package com.eldavex.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A plain preference row declared in the settings XML; the screen gives it its custom layout and
 * summary.
 */
public class KOICustomPreference extends Preference {

    public KOICustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KOICustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The row is built again with the new layout (Settings switches it when the screen resumes). */
    @Override
    public void setLayoutResource(int layoutResId) {
        super.setLayoutResource(layoutResId);
        notifyChanged();
    }
}
