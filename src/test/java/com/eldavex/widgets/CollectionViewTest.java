/*
 * Checks how CollectionView lays an inventory group out in adapter rows. Cells creates plain
 * TextViews and records each bind as group, index in group and data index; collectionView builds a
 * one-group inventory whose data indices start at 10; row renders one adapter row to text. Because
 * data indices differ from positions, the expected strings show which item each cell was bound to.
 */
package com.eldavex.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CollectionViewTest {

    /** Cells are TextViews showing the data index they were bound to. */
    private static class Cells implements CollectionViewCallbacks {
        /**
         * Each bind is recorded as "groupId:indexInGroup:dataIndex", in call order.
         */
        final List<String> binds = new ArrayList<>();

        @Override
        public View newCollectionItemView(Context context, int groupId, ViewGroup parent) {
            // Group and parent are ignored; every cell is a bare TextView.
            return new TextView(context);
        }

        @Override
        public void bindCollectionItemView(Context context, View view, int groupId, int indexInGroup, int dataIndex, Object tag) {
            ((TextView) view).setText(String.valueOf(dataIndex));
            binds.add(groupId + ":" + indexInGroup + ":" + dataIndex);
        }
    }

    /**
     * With 0 items no group is added at all, so the inventory is empty.
     */
    private CollectionView collectionView(Cells cells, int items, int cols) {
        CollectionView view = new CollectionView(RuntimeEnvironment.getApplication());
        CollectionView.Inventory inventory = new CollectionView.Inventory();
        if (items > 0) {
            // The header is switched off, so every adapter row holds items only.
            CollectionView.InventoryGroup group = new CollectionView.InventoryGroup(1000)
                    .setDisplayCols(cols).setShowHeader(false).setHeaderLabel("");
            for (int i = 0; i < items; i++) {
                // Data indices that differ from the positions, to tell them apart
                group.addItemWithCustomDataIndex(10 + i);
            }
            inventory.addGroup(group);
        }
        view.setCollectionAdapter(cells);
        view.updateInventory(inventory, true);
        return view;
    }

    /** Row text: each cell's text, "-" for a hidden cell. */
    private String row(CollectionView view, int position) {
        // A null convertView makes the adapter build a fresh row; the cast assumes each row is a
        // LinearLayout of TextView cells.
        LinearLayout row = (LinearLayout) view.getAdapter().getView(position, null, new FrameLayout(view.getContext()));
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < row.getChildCount(); c++) {
            TextView cell = (TextView) row.getChildAt(c);
            // A cell that is not VISIBLE prints as "-", as the padding cells of a partial last row
            // do.
            sb.append(c > 0 ? " " : "").append(cell.getVisibility() == View.VISIBLE ? cell.getText() : "-");
        }
        return sb.toString();
    }

    @Test
    public void placesItemsInRowsOfDisplayColsWithALastPartialRow() {
        Cells cells = new Cells();
        CollectionView view = collectionView(cells, 7, 3);

        // Seven items in three columns need ceil(7 / 3) = 3 rows.
        assertEquals(3, view.getAdapter().getCount());
        assertEquals("10 11 12", row(view, 0));
        assertEquals("13 14 15", row(view, 1));
        // The seventh item, data index 16, fills the first cell; the other two cells are hidden.
        assertEquals("16 - -", row(view, 2));
        // The last bind is group 1000, index 6, data 16; seven binds in all means the two hidden
        // cells were never bound.
        assertEquals("1000:6:16", cells.binds.get(cells.binds.size() - 1));
        assertEquals(7, cells.binds.size());
    }

    @Test
    public void emptyInventoryHasNoRows() {
        Cells cells = new Cells();
        CollectionView view = collectionView(cells, 0, 3);

        // No group gives no rows and no binds.
        assertEquals(0, view.getAdapter().getCount());
        assertEquals(0, cells.binds.size());
    }
}
