package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

/**
 * Stand-in for com.inqbarna:tablefixheaders' TableFixHeaders (not served by any registry): a table
 * whose header row stays on top and whose header column stays at the left while the body scrolls
 * under them. Laid out as the corner plus the header row (scrolling sideways with the body), and
 * below it a vertical scroll holding the header column and the body.
 */
public class TableFixHeaders extends LinearLayout {

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(BaseTableAdapter adapter) {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        Context context = getContext();
        int rows = adapter.getRowCount();
        int cols = adapter.getColumnCount();

        LinearLayout top = new LinearLayout(context);
        top.addView(cell(adapter, -1, -1, top));
        SyncedScroll headerScroll = new SyncedScroll(context);
        headerScroll.setHorizontalScrollBarEnabled(false);
        headerScroll.addView(row(adapter, -1, cols));
        top.addView(headerScroll);
        addView(top);

        ScrollView bodyScroll = new ScrollView(context);
        LinearLayout below = new LinearLayout(context);
        LinearLayout headerColumn = new LinearLayout(context);
        headerColumn.setOrientation(VERTICAL);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        for (int r = 0; r < rows; r++) {
            headerColumn.addView(cell(adapter, r, -1, headerColumn));
            body.addView(row(adapter, r, cols));
        }
        SyncedScroll bodyHScroll = new SyncedScroll(context);
        bodyHScroll.addView(body);
        below.addView(headerColumn);
        below.addView(bodyHScroll);
        bodyScroll.addView(below);
        addView(bodyScroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // The header row follows the body sideways, and the other way round
        bodyHScroll.mPartner = headerScroll;
        headerScroll.mPartner = bodyHScroll;
    }

    private LinearLayout row(BaseTableAdapter adapter, int row, int cols) {
        LinearLayout line = new LinearLayout(getContext());
        for (int c = 0; c < cols; c++) {
            line.addView(cell(adapter, row, c, line));
        }
        return line;
    }

    private View cell(BaseTableAdapter adapter, int row, int column, LinearLayout parent) {
        View view = adapter.getView(row, column, null, parent);
        view.setLayoutParams(new LayoutParams(adapter.getWidth(column), adapter.getHeight(row)));
        return view;
    }

    private static class SyncedScroll extends HorizontalScrollView {
        SyncedScroll mPartner;

        SyncedScroll(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int x, int y, int oldX, int oldY) {
            super.onScrollChanged(x, y, oldX, oldY);
            if (mPartner != null && mPartner.getScrollX() != x) {
                mPartner.scrollTo(x, 0);
            }
        }
    }
}
