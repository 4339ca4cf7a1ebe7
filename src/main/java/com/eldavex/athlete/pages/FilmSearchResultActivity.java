/*
 * Shows film search results for a query, limited by the game-type filter the caller passes in, and
 * opens a chosen film by the same rules as the film home.
 */
package com.eldavex.athlete.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eldavex.athlete.R;
import com.eldavex.network.models.V3GameRelation;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIToastUtils;
import com.eldavex.utils.KOIUtils;

public class FilmSearchResultActivity extends AbsSearchResultActivity
        implements FilmListFragment.Callbacks
{
    private String[] mGameTypeFilter;

    /**
     * Both extras are read back in onCreate; an empty filter array is passed through as given.
     */
    public static void callMe(Context context, String[] gameTypeFilter, String query) {
        Intent intent = new Intent(context, FilmSearchResultActivity.class);
        intent.putExtra("extra_game_type_filter", gameTypeFilter);
        intent.putExtra("query", query);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewRes() { return R.layout.a_film_search_result; }

    @Override
    public void logScreen() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGameTypeFilter = getIntent().getStringArrayExtra("extra_game_type_filter");
        // The query is kept in mQuery, used as the toolbar title and searched at once.
        mQuery = getIntent().getStringExtra("query");
        getSupportActionBar().setTitle(mQuery);
        searchFor(mQuery);
    }

    /**
     * Query and filter reach the list fragment under the same "game_type" key that the film home's
     * list arguments use.
     */
    protected void searchFor(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        bundle.putStringArray("game_type", mGameTypeFilter);
        mAbsListFragment.loadFromArguments(bundle);
    }

    /**
     * Breakdowns open in FilmActivity; raw film needs WiFi unless the WiFi-only preference
     * (default on) is off, otherwise only a toast is shown.
     */
    @Override
    public void onFilmSelected(V3GameRelation gameRelation) {
        KOIPreference.put("selected_game", null);
        if (gameRelation.isBreakdown()) {
            FilmActivity.callMe(this, gameRelation.getId());
        }
        else {
            KOIUtils.NetworkStatus connectivity = KOIUtils.getConnectivity();
            if (connectivity != KOIUtils.NetworkStatus.WIFI && KOIPreference.get("pref_key_wifi", true)) {
                KOIToastUtils.toast(this, R.string.raw_film_wifi_warning);
            } else {
                RawFilmActivity.callMe(this, gameRelation.getId());
            }
        }
    }

    @Override
    protected void updateFragContentTopClearance() {
        // getDimension returns pixels as a float, and the cast truncates it, so 16.5 becomes 16.
        int clearance = (int) getResources().getDimension(R.dimen.list_padding);
        mAbsListFragment.setContentTopClearance(clearance);
    }

    @Override
    public int getHint() {
        return R.string.search_by_team;
    }

    @Override
    protected SearchActivity.SearchType getSearchType() {
        return SearchActivity.SearchType.FILM;
    }

}
