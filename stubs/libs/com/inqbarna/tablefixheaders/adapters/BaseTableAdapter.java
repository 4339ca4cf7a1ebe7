package com.inqbarna.tablefixheaders.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the adapter type of com.inqbarna:tablefixheaders (not served by any registry):
 * what TableFixHeaders asks of a table. Row -1 is the header row and column -1 the header column.
 */
public abstract class BaseTableAdapter {

    /** Body rows, the header row not counted. */
    public abstract int getRowCount();

    /** Body columns, the header column not counted. */
    public abstract int getColumnCount();

    /** The cell at (row, column); -1 gives a header cell. */
    public abstract View getView(int row, int column, View convertView, ViewGroup parent);

    /** Width in pixels of a column (-1: the header column). */
    public abstract int getWidth(int column);

    /** Height in pixels of a row (-1: the header row). */
    public abstract int getHeight(int row);
}
