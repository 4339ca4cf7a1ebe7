/*
 * Puts one equally weighted tab per title into a TabStrip inside the horizontal scroller. Tabs are
 * built only in setOnTabSelectedListener, so setCustomTabView must be called before it for the
 * custom layout to apply. The selected index lives in TabStrip.mSelected: select() writes it, and
 * TabStrip.onDraw reads it to paint the bar under that tab. A click runs select() first and then
 * the listener.
 */
package com.eldavex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs built from string ids, with a strip under the selected one. A click on a tab
 * selects it and tells the listener its position. Tab 0 starts selected (without a callback).
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    private final TabStrip mTabStrip;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroller's width, so weighted tabs fill the row when
        // they fit.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Each tab is inflated from {@code layoutResId}; its title goes into {@code textViewId}. */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /** Strip colours, one per tab in turn. */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mColors = colors;
        mTabStrip.invalidate();
    }

    /** Builds one tab per title string id. */
    public void setOnTabSelectedListener(final OnTabSelectedListener listener, int[] tabTitleResIds) {
        // Calling this again replaces the tabs rather than adding to them.
        mTabStrip.removeAllViews();
        for (int i = 0; i < tabTitleResIds.length; i++) {
            View tab;
            TextView title;
            // A layout id of 0 means no custom layout was set, and the bare title TextView becomes
            // the tab.
            if (mTabViewLayoutId != 0) {
                tab = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                title = (TextView) tab.findViewById(mTabViewTextViewId);
            } else {
                title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                tab = title;
            }
            title.setText(tabTitleResIds[i]);
            // Copied into a final local so each click listener reports its own index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                    if (listener != null) {
                        listener.onTabSelected(position);
                    }
                }
            });
            // Zero width with weight 1 gives every tab an equal share: three tabs in 900 px get
            // 300 px each.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // The first tab is marked and scrolled to without calling the listener.
        select(0);
    }

    private void select(int position) {
        mTabStrip.mSelected = position;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // The selected state lets the tabs' state-dependent drawables and colours show which
            // tab is current.
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        mTabStrip.invalidate();
        // This is null when there are no tabs or the position is out of range, and then there is
        // no scroll.
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft(), 0);
        }
    }

    private static class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final int mThickness;
        int[] mColors = {Color.WHITE};
        int mSelected;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            // A bar three density-independent pixels thick, converted to pixels.
            mThickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(mSelected);
            // An empty colour array would make the modulo below divide by zero, so drawing is
            // skipped in that case.
            if (tab != null && mColors.length > 0) {
                // Colours repeat by position: with two colours, tab 2 uses the first colour again.
                mPaint.setColor(mColors[mSelected % mColors.length]);
                // The bar spans the selected tab's left to right edges and the bottom mThickness
                // pixels of the strip.
                canvas.drawRect(tab.getLeft(), getHeight() - mThickness, tab.getRight(), getHeight(), mPaint);
            }
        }
    }
}
