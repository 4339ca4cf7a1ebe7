package com.eldavex.widgets;

/**
 * A host that shows a progress bar while a list loads its next page.
 */
public interface LoadMoreCallbacks {
    void showProgressBar(boolean shown);
}
