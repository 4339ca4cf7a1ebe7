/*
 * Base screen for search results. It has a toolbar titled for search whose navigation icon closes
 * the screen, a load-more progress bar, and the query read from the launching intent. It keeps the
 * list fragment found by id. Subclasses supply the layout, hint, search type and how top clearance
 * is applied, and that clearance is reapplied on every resume. Activity transitions are turned off
 * when the screen opens and when it finishes.
 */
package com.eldavex.athlete.pages;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;

import com.eldavex.athlete.R;
import com.eldavex.utils.KOILogUtils;
import com.eldavex.widgets.LoadMoreCallbacks;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public abstract class AbsSearchResultActivity extends AbsBaseActivity implements LoadMoreCallbacks {

    private static final String TAG = KOILogUtils.makeLogTag(AbsSearchResultActivity.class);

    /* progress view indicator for loading more */
    private SmoothProgressBar mLoadMoreProgressView;
    protected AbsListFragment mAbsListFragment;
    protected String mQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* set content view */
        setContentView(getContentViewRes());

        /* find views */
        mLoadMoreProgressView = ButterKnife.findById(this, R.id.progress);

        /* action bar */
        Toolbar toolbar = getActionBarToolbar();
        // The title is fixed for every subclass.
        toolbar.setTitle(R.string.menu_search);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon only finishes this activity, returning to whatever screen is
                // below it.
                finish();
            }
        });

        /* update/load fragment */
        mAbsListFragment = (AbsListFragment) getSupportFragmentManager().
                findFragmentById(R.id.list_fragment);

        /* progress view */
        mLoadMoreProgressView.progressiveStop();
        String query = getIntent().getStringExtra(AbsListFragment.EXTRA_QUERY);
        // A missing or empty extra becomes "", so mQuery is never null.
        mQuery = TextUtils.isEmpty(query) ? "" : query;
        /* override the activity transition, disable activity transition animation */
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // The exit transition is turned off only when the activity is closing, not on every
            // pause.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateFragContentTopClearance();
    }

    /**
     * The fragment calls this through LoadMoreCallbacks while it loads further pages.
     */
    @Override
    public void showProgressBar(boolean shown) {
        if (shown) {
            mLoadMoreProgressView.setVisibility(View.VISIBLE);
            mLoadMoreProgressView.progressiveStart();
        } else {
            mLoadMoreProgressView.progressiveStop();
        }
    }

    /* Set the padding to respect Action Bar size
     */
    protected abstract void updateFragContentTopClearance();

    protected abstract int getContentViewRes();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_search:
                // The search item always opens a new search and reports the event as handled.
                SearchActivity.callMe(this, getSearchType(), null);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    protected abstract int getHint();

    protected abstract SearchActivity.SearchType getSearchType();
}
