/*
 * Looks up six views by resource ID in the source and stores each one, cast to its field type, on
 * the fragment's matching public field. unbind sets those same fields back to null.
 */
package com.eldavex.athlete.pages;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dpizarro.autolabel.library.AutoLabelUI;
import com.eldavex.athlete.R;

public class FilterTagFragment$$ViewBinder<T extends FilterTagFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the ID is missing from the layout, and the quoted field name
    // goes into that failure message, so each of these IDs must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.search_tag, "field 'mSearchView'");
    target.mSearchView = finder.castView(view, R.id.search_tag, "field 'mSearchView'");
    view = finder.findRequiredView(source, R.id.listview, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.listview, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.custom_tag_selected, "field 'mSelectedTagsView'");
    target.mSelectedTagsView = finder.castView(view, R.id.custom_tag_selected, "field 'mSelectedTagsView'");
    view = finder.findRequiredView(source, R.id.search_clear, "field 'mClearView'");
    target.mClearView = finder.castView(view, R.id.search_clear, "field 'mClearView'");
    view = finder.findRequiredView(source, R.id.cancel, "field 'mCancelView'");
    target.mCancelView = finder.castView(view, R.id.cancel, "field 'mCancelView'");
    view = finder.findRequiredView(source, R.id.done, "field 'mDoneView'");
    target.mDoneView = finder.castView(view, R.id.done, "field 'mDoneView'");
  }

  @Override public void unbind(T target) {
    // After unbind, any fragment code that reads these fields, such as dismiss reading
    // mSearchView, finds null.
    target.mSearchView = null;
    target.mListView = null;
    target.mSelectedTagsView = null;
    target.mClearView = null;
    target.mCancelView = null;
    target.mDoneView = null;
  }
}
