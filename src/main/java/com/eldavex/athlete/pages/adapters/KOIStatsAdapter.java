/*
 * Adapts one StatTable to a TableFixHeaders view, where row -1 and column -1 are the fixed
 * headers. The first header and the first cell of each row fill the fixed column, and the
 * remaining cells fill the body, so each index is shifted by one. Every cell is a single-line
 * TextView, bold on gray for headers and plain on white for the body. Widths and heights are fixed
 * dp values turned into pixels with the system display density.
 */
package com.eldavex.athlete.pages.adapters;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldavex.athlete.R;
import com.eldavex.network.models.StatTable;
import com.eldavex.utils.KOIResourceUtils;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.List;

/**
 * One StatTable in a TableFixHeaders: the header row holds the column names, the header column
 * the first cell of each row (the row's name), the body the values.
 */
public class KOIStatsAdapter extends BaseTableAdapter {

    private static final int HEADER_COLUMN_WIDTH_DP = 120;
    private static final int COLUMN_WIDTH_DP = 64;
    private static final int ROW_HEIGHT_DP = 40;

    private final StatTable mTable;
    /**
     * Density comes from the system resources, not from a Context.
     */
    private final float mDensity = Resources.getSystem().getDisplayMetrics().density;

    public KOIStatsAdapter(StatTable table) {
        mTable = table;
    }

    @Override
    public int getRowCount() {
        // Each row lists its name first and then one cell per column.
        return mTable.rows.size();
    }

    @Override
    public int getColumnCount() {
        // The first header labels the fixed column, so 5 headers give 4 body columns. No headers
        // give 0, never -1.
        return Math.max(0, mTable.headers.size() - 1);
    }

    @Override
    public View getView(int row, int column, View convertView, ViewGroup parent) {
        // Reuses the recycled view when it is a TextView.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        // Row -1 is the header row (column names); column -1 is the first cell of a row (its name).
        List<String> cells = row < 0 ? mTable.headers : mTable.rows.get(row);
        // Column -1 reads cell 0, and body column c reads cell c+1. For example, row 2, column 0
        // shows rows[2][1], and the corner cell (-1, -1) shows headers[0]. Rows shorter than that
        // show empty text.
        view.setText(column + 1 < cells.size() ? cells.get(column + 1) : "");
        boolean header = row < 0 || column < 0;
        view.setTypeface(header ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Row names are aligned to the start, and every other cell is centered.
        view.setGravity(Gravity.CENTER_VERTICAL | (column < 0 ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        view.setBackgroundResource(header ? R.color.light_gray : R.color.white);
        view.setTextColor(KOIResourceUtils.getColor(R.color.black));
        view.setSingleLine(true);
        view.setPadding(dp(4), 0, dp(4), 0);
        return view;
    }

    @Override
    public int getWidth(int column) {
        // The fixed name column is 120 dp and every body column 64 dp.
        return dp(column < 0 ? HEADER_COLUMN_WIDTH_DP : COLUMN_WIDTH_DP);
    }

    @Override
    public int getHeight(int row) {
        return dp(ROW_HEIGHT_DP);
    }

    private int dp(int value) {
        // For example, 64 dp at density 2.625 is 168 px.
        return Math.round(value * mDensity);
    }
}
