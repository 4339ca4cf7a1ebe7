package com.eldavex.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes and binds the cells of a CollectionView.
 */
public interface CollectionViewCallbacks {

    /** A new cell for a group, to be added to the row {@code parent}. */
    View newCollectionItemView(Context context, int groupId, ViewGroup parent);

    /** Shows the item at {@code indexInGroup}, whose data is at {@code dataIndex}, in {@code view}. */
    void bindCollectionItemView(Context context, View view, int groupId, int indexInGroup, int dataIndex, Object tag);
}
