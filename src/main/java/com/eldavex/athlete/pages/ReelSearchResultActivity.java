/*
 * Shows reels whose names match a query string. callMe puts the query in the intent; onCreate sets
 * it as the title and gives it to the list fragment. A tapped reel opens ReelActivity.
 */
package com.eldavex.athlete.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.eldavex.athlete.R;
import com.eldavex.network.models.Reel;

/**
 * Activity to display reels which have 'query' in the reel's name.
 */
public class ReelSearchResultActivity extends AbsSearchResultActivity
        implements ReelListFragment.Callbacks {
    private String mQuery;

    /**
     * The "query" extra must be present: onCreate reads it back under the same key.
     */
    public static void callMe(Context context, String query) {
        Intent intent = new Intent(context, ReelSearchResultActivity.class);
        intent.putExtra("query", query);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQuery = getIntent().getStringExtra("query");
        getSupportActionBar().setTitle(mQuery);

        searchFor(mQuery);
    }

    protected void searchFor(String query) {
        Bundle args = new Bundle();
        // Because this bundle always holds "query", the list fragment shows its search-style empty
        // view when nothing matches.
        args.putString("query", query);
        mAbsListFragment.loadFromArguments(args);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.a_reel_search_result;
    }

    @Override
    public void logScreen() {
    }

    @Override
    public void onReelSelected(Reel reel, View clickedView) {
        ReelActivity.callMe(this, reel);
    }

    @Override
    protected void updateFragContentTopClearance() {
        // getDimension returns a float, which is truncated to whole pixels for the fragment's top
        // clearance.
        int listPaddingTop = (int) getResources().getDimension(R.dimen.list_padding);
        mAbsListFragment.setContentTopClearance(listPaddingTop);
    }

    @Override
    public int getHint() {
        return R.string.search_by_reel;
    }

    @Override
    protected SearchActivity.SearchType getSearchType() {
        return SearchActivity.SearchType.REEL;
    }
}
