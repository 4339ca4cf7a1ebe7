/*
 * Gives a search box for films or reels, then hands the submitted query to the matching result
 * activity and closes itself. callMe passes the search type and an optional game-type filter, and
 * prepareData reads both back. setupSearchView wires submit to searchFor. When mQuery is already
 * set it submits that query at once, so the result screen opens without typing.
 */
package com.eldavex.athlete.pages;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.eldavex.athlete.R;

/**
 * Activity to search films or reels.
 */
public class SearchActivity extends AbsSearchActivity {
    /**
     * Public so other screens can use the same key for the filter array.
     */
    public static final String EXTRA_GAME_TYPE_FILTER = "extra_game_type_filter";
    private static final String EXTRA_SEARCH_TYPE = "extra_search_type";
    private String[] mGameTypeFilter;
    private SearchType mSearchType;

    public enum SearchType {
        FILM, REEL
    }

    public static void callMe(Context context, SearchType searchType, String[] gameTypeFilter) {
        Intent intent = new Intent(context, SearchActivity.class);
        // The enum is sent as a Serializable extra, and prepareData casts it back.
        intent.putExtra(EXTRA_SEARCH_TYPE, searchType);
        if (gameTypeFilter != null) {
            intent.putExtra(EXTRA_GAME_TYPE_FILTER, gameTypeFilter);
        }
        context.startActivity(intent);
    }

    @Override
    protected void logScreen() {
    }

    @Override
    protected void prepareData() {
        mGameTypeFilter = getIntent().getStringArrayExtra(EXTRA_GAME_TYPE_FILTER);
        mSearchType = (SearchType) getIntent().getSerializableExtra(EXTRA_SEARCH_TYPE);

        mDivider.setVisibility(View.GONE);
        ((LinearLayout.LayoutParams) mSearchResults.getLayoutParams()).height = 0;
    }

    @Override
    protected void setupSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setIconified(false);
        mSearchView.setQueryHint(getString(R.string.search_hint));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mSearchView.clearFocus();
                searchFor(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true consumes each edit, so nothing is searched until submit.
                return true;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                SearchActivity.this.dismiss(null);
                // Returning false also lets the SearchView run its default close handling after
                // this screen is dismissed.
                return false;
            }
        });

        if (!TextUtils.isEmpty(mQuery)) {
            // Passing true submits the query, which runs onQueryTextSubmit and so searchFor.
            mSearchView.setQuery(mQuery, true);
        }
    }

    @Override
    protected void searchFor(String query) {
        if (query == null) {
            // A null query becomes "", so result screens always get a non-null "query" extra.
            query = "";
        }
        mQuery = query;
        if (mSearchType == SearchType.FILM) {
            FilmSearchResultActivity.callMe(this, mGameTypeFilter, query);
        } else if (mSearchType == SearchType.REEL) {
            ReelSearchResultActivity.callMe(this, query);
        }
        // Dismisses even when the search type is null and no result screen was opened.
        dismiss(null);
    }
}
