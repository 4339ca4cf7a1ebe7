/*
 * Lays out inventory groups as rows of equal-width cells. The row adapter sums row counts over all
 * groups, maps each list position back to a group and a row within it, and asks the callbacks to
 * make and bind cells. The adapter reads the current Inventory on every call, so a handed-over
 * inventory must only change through another updateInventory, or the ListView sees a count change
 * without notification. setCollectionAdapter must come first, because the first updateInventory
 * attaches the adapter and rows then need the callbacks.
 */
package com.eldavex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid on a ListView: each list row holds up to {@code displayCols} cells of one inventory group,
 * so a group of n items takes ceil(n / cols) rows. Cells are made and bound through
 * {@link CollectionViewCallbacks}; cells past the end of a group's last row are hidden. Header
 * views are the ListView's own. Scroll listeners are multiplexed: {@link #setOnScrollListener}
 * sets the main one and {@link #addOnScrollListener} adds more (e.g. toolbar auto-hide).
 */
public class CollectionView extends ListView {

    /**
     * Starts empty, so the adapter reports zero rows before the first updateInventory.
     */
    private Inventory mInventory = new Inventory();
    private CollectionViewCallbacks mCallbacks;
    /**
     * A single adapter is kept for the view's life, and inventory changes only notify it.
     */
    private final RowAdapter mAdapter = new RowAdapter();
    private boolean mScrollEnabled = true;
    /**
     * This is the listener callers set. The ListView's real listener is the forwarder installed in
     * the constructor.
     */
    private OnScrollListener mOnScrollListener;
    private final List<OnScrollListener> mExtraScrollListeners = new ArrayList<>();

    public CollectionView(Context context) {
        this(context, null);
    }

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The call goes to super because the override below only stores the listener. This
        // forwarder passes every scroll event to the main listener first, then to the extra ones
        // in the order they were added.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
                for (OnScrollListener l : mExtraScrollListeners) {
                    l.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, first, visible, total);
                }
                for (OnScrollListener l : mExtraScrollListeners) {
                    l.onScroll(view, first, visible, total);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // The listener is only stored. Replacing it leaves the extra listeners in place, and null
        // just stops forwarding to a main listener.
        mOnScrollListener = listener;
    }

    /** Adds a scroll listener next to the one given to setOnScrollListener. */
    public void addOnScrollListener(OnScrollListener listener) {
        // No method removes these listeners, and a listener added twice is called twice.
        mExtraScrollListeners.add(listener);
    }

    public void setCollectionAdapter(CollectionViewCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /** Replaces the content. The caller fades a full reload in itself. */
    public void updateInventory(Inventory inventory, boolean animate) {
        // The new inventory replaces the old one by reference.
        mInventory = inventory;
        // The first call attaches the adapter; later calls only tell the list that its rows
        // changed.
        if (getAdapter() == null) {
            setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /** Top padding the first row starts below; content scrolls through it. */
    public void setContentTopClearance(int clearance) {
        // Turning off clip-to-padding lets rows draw in the padding as they scroll through it.
        setClipToPadding(false);
        setPadding(getPaddingLeft(), clearance, getPaddingRight(), getPaddingBottom());
    }

    /** While disabled, drags do not scroll the list. */
    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling off, the list never takes a gesture from its children, so touches still
        // reach the cells.
        return mScrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Move events are consumed without reaching ListView, so drags don't scroll, while down
        // and up still pass through and clicks keep working.
        if (!mScrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rows are summed over the groups on each call. A group of 5 items in 2 columns and a
            // group of 3 items in 1 column give 3 + 3 = 6 rows.
            int rows = 0;
            for (InventoryGroup group : mInventory.mGroups) {
                rows += group.getRowCount();
            }
            return rows;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Walks the groups, subtracting each group's row count until the position falls inside
            // one. With the groups above, position 4 skips the first group's 3 rows and lands on
            // row 1 of the second.
            int row = position;
            InventoryGroup group = null;
            for (InventoryGroup g : mInventory.mGroups) {
                if (row < g.getRowCount()) {
                    group = g;
                    break;
                }
                row -= g.getRowCount();
            }
            Context context = getContext();
            LinearLayout rowView;
            // A row is reused for the same group id and column count
            if (convertView instanceof LinearLayout && Integer.valueOf(group.mGroupId).equals(convertView.getTag())
                    && ((LinearLayout) convertView).getChildCount() == group.mDisplayCols) {
                rowView = (LinearLayout) convertView;
            } else {
                // A new row gets one cell per column and is tagged with the boxed group id, so the
                // reuse check above can match it later.
                rowView = new LinearLayout(context);
                rowView.setTag(group.mGroupId);
                for (int c = 0; c < group.mDisplayCols; c++) {
                    View cell = mCallbacks.newCollectionItemView(context, group.mGroupId, rowView);
                    // Margins from the cell's own layout params are kept. Width 0 with weight 1
                    // then splits the row's width equally among the columns.
                    LinearLayout.LayoutParams lp = cell.getLayoutParams() instanceof MarginLayoutParams
                            ? new LinearLayout.LayoutParams((MarginLayoutParams) cell.getLayoutParams())
                            : new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                    lp.width = 0;
                    lp.weight = 1;
                    rowView.addView(cell, lp);
                }
            }
            // Every cell is bound again, even in a reused row, because it may still show another
            // item.
            for (int c = 0; c < group.mDisplayCols; c++) {
                View cell = rowView.getChildAt(c);
                // Cells are numbered row by row, so in a 3-column group, row 2 column 1 is item 7.
                int index = row * group.mDisplayCols + c;
                if (index < group.mDataIndices.size()) {
                    cell.setVisibility(View.VISIBLE);
                    // The callback gets the cell's position within the group and the caller's data
                    // index stored at that position.
                    mCallbacks.bindCollectionItemView(context, cell, group.mGroupId, index, group.mDataIndices.get(index), null);
                } else {
                    // INVISIBLE keeps the empty cells' space, unlike GONE, so the cells of a short
                    // last row stay aligned with the columns above.
                    cell.setVisibility(View.INVISIBLE);
                }
            }
            return rowView;
        }
    }

    public static class Inventory {
        /**
         * Groups keep the order they were added in, which is the order their rows appear.
         */
        private final List<InventoryGroup> mGroups = new ArrayList<>();

        public void addGroup(InventoryGroup group) {
            mGroups.add(group);
        }

        public int getGroupCount() {
            return mGroups.size();
        }

        /**
         * Counts items, not rows.
         */
        public int getTotalItemCount() {
            int count = 0;
            for (InventoryGroup group : mGroups) {
                count += group.mDataIndices.size();
            }
            return count;
        }
    }

    public static class InventoryGroup {
        private final int mGroupId;
        /**
         * Defaults to one column. setDisplayCols raises anything below 1 to 1, which also keeps
         * getRowCount from dividing by zero.
         */
        private int mDisplayCols = 1;
        private final List<Integer> mDataIndices = new ArrayList<>();

        public InventoryGroup(int groupId) {
            mGroupId = groupId;
        }

        public InventoryGroup setDisplayCols(int cols) {
            mDisplayCols = Math.max(1, cols);
            return this;
        }

        /** Groups have no header row here (there is no header callback); kept for the callers. */
        public InventoryGroup setShowHeader(boolean showHeader) {
            return this;
        }

        /** See {@link #setShowHeader}. */
        public InventoryGroup setHeaderLabel(String label) {
            return this;
        }

        /**
         * The value is an index into the caller's data, handed back when the cell is bound. A
         * duplicate value still gets its own cell.
         */
        public InventoryGroup addItemWithCustomDataIndex(int dataIndex) {
            mDataIndices.add(dataIndex);
            return this;
        }

        int getRowCount() {
            // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, and an empty group
            // gives 0 rows.
            return (mDataIndices.size() + mDisplayCols - 1) / mDisplayCols;
        }
    }
}
