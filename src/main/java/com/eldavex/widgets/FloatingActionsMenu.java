package com.eldavex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A column of floating actions. The first child holds the action rows and shows only while the
 * menu is expanded; the last child is the button that toggles it.
 */
public class FloatingActionsMenu extends LinearLayout {

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return getChildAt(0).getVisibility() == View.VISIBLE;
    }

    public void expand() {
        getChildAt(0).setVisibility(View.VISIBLE);
    }

    public void collapse() {
        getChildAt(0).setVisibility(View.GONE);
    }
}
