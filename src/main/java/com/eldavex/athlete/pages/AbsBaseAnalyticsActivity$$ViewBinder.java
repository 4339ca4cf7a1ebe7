/*
 * Binds the analytics activity's seven view fields to views found by id in a given source, and
 * clears them again. For each field, bind asks the Finder for the required view by id and passes a
 * field description for its error message. It casts the view to the field's type and assigns it.
 * unbind then nulls the same seven fields.
 */
package com.eldavex.athlete.pages;

import android.view.View;

import butterknife.ButterKnife;

import com.eldavex.athlete.R;

public class AbsBaseAnalyticsActivity$$ViewBinder<T extends com.eldavex.athlete.pages.AbsBaseAnalyticsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.analytics_layout, "field 'mAnalyticsLayout'");
    target.mAnalyticsLayout = finder.castView(view, R.id.analytics_layout, "field 'mAnalyticsLayout'");
    view = finder.findRequiredView(source, R.id.analytics_table_buttons, "field 'mTableButtonsLayout'");
    target.mTableButtonsLayout = finder.castView(view, R.id.analytics_table_buttons, "field 'mTableButtonsLayout'");
    view = finder.findRequiredView(source, R.id.empty_layout, "field 'mEmptyLayout'");
    target.mEmptyLayout = finder.castView(view, R.id.empty_layout, "field 'mEmptyLayout'");
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoadingView'");
    // The loading view is assigned without castView because its field is a plain View.
    target.mLoadingView = view;
    view = finder.findRequiredView(source, R.id.analytics_table, "field 'mTable'");
    target.mTable = finder.castView(view, R.id.analytics_table, "field 'mTable'");
    view = finder.findRequiredView(source, R.id.empty_table_textView, "field 'mEmptyTableTextView'");
    target.mEmptyTableTextView = finder.castView(view, R.id.empty_table_textView, "field 'mEmptyTableTextView'");
    view = finder.findRequiredView(source, R.id.empty_text, "field 'mEmptyText'");
    target.mEmptyText = finder.castView(view, R.id.empty_text, "field 'mEmptyText'");
  }

  /**
   * Nulls every field that bind set, so the target stops holding the views.
   */
  @Override public void unbind(T target) {
    target.mAnalyticsLayout = null;
    target.mTableButtonsLayout = null;
    target.mEmptyLayout = null;
    target.mLoadingView = null;
    target.mTable = null;
    target.mEmptyTableTextView = null;
    target.mEmptyText = null;
  }
}
