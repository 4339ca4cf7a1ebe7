package com.eldavex.athlete.pages;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.eldavex.athlete.R;

/**
 * Base of the search screen: a search box over a results area, closed by dismiss. The query typed
 * last is kept across recreation in mQuery.
 */
public abstract class AbsSearchActivity extends AbsBaseActivity {
    private static final String STATE_QUERY = "query";

    protected SearchView mSearchView;
    protected View mDivider;
    /* its parent is a LinearLayout */
    protected View mSearchResults;
    protected String mQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_search);

        mSearchView = (SearchView) findViewById(R.id.search_view);
        mDivider = findViewById(R.id.search_divider);
        mSearchResults = findViewById(R.id.search_results);

        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getString(STATE_QUERY);
        }

        // prepareData sets what searchFor needs; setupSearchView may submit the kept query.
        prepareData();
        setupSearchView();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_QUERY, mQuery);
    }

    /**
     * Closes the search screen. Also the click handler of the area below the search box.
     */
    public void dismiss(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    protected abstract void prepareData();

    protected abstract void setupSearchView();

    protected abstract void searchFor(String query);
}
