/*
 * Base screen for a list page: it hosts a list fragment under a toolbar that hides on scroll,
 * shows a load-more progress bar and offers a search menu item. onCreate inflates the subclass
 * layout, finds the fragment by id, creates one empty filter Bundle and starts an asynchronous
 * lookup of the current player. Swipe refresh and initListFragment both go through
 * reloadListFragment, which marks the filter Bundle as a full reload and passes it to the
 * fragment. The fragment drives showProgressBar while paging. onResume pushes the toolbar height
 * plus list padding into the fragment, so the fragment must be in the layout by then.
 */
package com.eldavex.athlete.pages;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;

import com.eldavex.Config;
import com.eldavex.athlete.R;
import com.eldavex.network.apis.PlayersAPI;
import com.eldavex.network.models.Player;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOILogUtils;
import com.eldavex.utils.KOIResourceUtils;
import com.eldavex.utils.KOIUIUtils;
import com.eldavex.widgets.CollectionView;
import com.eldavex.widgets.DrawShadowFrameLayout;
import com.eldavex.widgets.LoadMoreCallbacks;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public abstract class AbsListActivity extends AbsBaseActivity implements LoadMoreCallbacks {

    private static final String TAG = KOILogUtils.makeLogTag(AbsListActivity.class);

    /* views */
    protected AbsListFragment mAbsListFragment;
    protected DrawShadowFrameLayout mDrawShadowFrameLayout;
    protected SmoothProgressBar mLoadMoreProgressView;

    /* filter related */
    protected Bundle mFilterArguments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* set content view */
        setContentView(getContentViewRes());

        /* find views */
        mDrawShadowFrameLayout = ButterKnife.findById(this, R.id.main_content);
        mLoadMoreProgressView = ButterKnife.findById(this, R.id.progress_loadmore);

        /* progress view */
        mLoadMoreProgressView.progressiveStop();

        /* action bar */
        Toolbar toolbar = getActionBarToolbar();
        // The title string comes from the subclass, so each screen can reuse this toolbar setup.
        toolbar.setTitle(getString(getTitleRes()));

        /* set background */
        findViewById(R.id.headerbar).setBackgroundColor(KOIResourceUtils.getColor(R.color.theme_primary));

        /* override the activity transition, disable activity transition animation */
        overridePendingTransition(0, 0);

        /* update/load fragment */
        mAbsListFragment = (AbsListFragment) getSupportFragmentManager().
                findFragmentById(R.id.list_fragment);

        /* instantiate filter arguments */
        mFilterArguments = new Bundle();

        // The player lookup is asynchronous, so Player.getCurrentPlayer() may still be null when
        // the list first loads.
        loadCurrentPlayer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        /* toolbar auto show/hide support */
        View collectionView = findViewById(R.id.collection_view);
        if (collectionView != null) { // may be using a custom layout
            enableActionBarAutoHide((CollectionView) collectionView);
        }
        // The header bar is registered even when the layout has no collection view, so it still
        // takes part in show and hide.
        registerHideableHeaderView(findViewById(R.id.headerbar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearance is recomputed on each resume, and mAbsListFragment must be non-null here.
        updateFragContentTopClearance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_search:
                // With FORCED_UPDATE set, the search item is still reported as handled but opens
                // nothing.
                if (!Config.FORCED_UPDATE) {
                    SearchActivity.callMe(this, getSearchType(), null);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // Falls back to the base behaviour when the layout has no list fragment.
        return mAbsListFragment != null ? mAbsListFragment.canCollectionViewScrollUp()
                : super.canSwipeRefreshChildScrollUp();
    }

    @Override
    protected void requestDataRefresh() {
        // A swipe refresh reuses the full-reload path, so the list is rebuilt rather than
        // appended.
        reloadListFragment();
    }

    @Override
    public void showProgressBar(boolean shown) {
        if (shown) {
            // onCreate only calls progressiveStop, so the bar is made visible here before it
            // starts.
            mLoadMoreProgressView.setVisibility(View.VISIBLE);
            mLoadMoreProgressView.progressiveStart();
        } else {
            mLoadMoreProgressView.progressiveStop();
        }
    }

    @Override
    protected void onActionBarAutoShowOrHide(boolean shown) {
        super.onActionBarAutoShowOrHide(shown);
        // The toolbar shadow is shown and hidden together with the toolbar.
        mDrawShadowFrameLayout.setShadowVisible(shown, shown);
    }

    /* Set the padding to respect Action Bar size
        + extra list padding
     */
    private void updateFragContentTopClearance() {
        // For example, an action bar of 56px and list padding of 8px give a shadow offset of 56
        // and a fragment clearance of 64.
        int actionBarClearance = KOIUIUtils.calculateActionBarSize(this);
        int listPaddingTop = (int) getResources().getDimension(R.dimen.list_padding);

        setProgressBarTopWhenActionBarShown(actionBarClearance);
        mDrawShadowFrameLayout.setShadowTopOffset(actionBarClearance);

        mAbsListFragment.setContentTopClearance(actionBarClearance + listPaddingTop);
    }

    protected abstract int getContentViewRes();

    protected abstract int getTitleRes();

    protected abstract SearchActivity.SearchType getSearchType();

    protected abstract void refresh();

    protected void initListFragment() {
        // Subclasses call this for the first load; it does the same work as a refresh.
        reloadListFragment();
    }

    protected void reloadListFragment() {
        // The same Bundle instance is passed every time and kept by the fragment, so its later
        // putBoolean(false) on load-more lands in this Bundle; this line sets it back to true for
        // every reload.
        mFilterArguments.putBoolean(AbsListFragment.EXTRA_IS_FULL_RELOAD, true);
        mAbsListFragment.loadFromArguments(mFilterArguments);
    }

    /**
     * Runs only when no current player is set and a user is logged in. It queries players by user
     * id and takes the first one whose id is a key in the user's current team roster. A null body,
     * no match or a failure leaves the current player unset.
     */
    private void loadCurrentPlayer() {
        /* try to set current player as soon as possible */
        if (Player.getCurrentPlayer() == null) { /* currentPlayer not set yet */
            /* check if there is a user logged in */
            final User currentUser = User.getCurrentUser();
            if (currentUser != null) {
                /* setting current player from the user */
                HashMap<String, String> options = new HashMap<>();
                options.put("userId", String.valueOf(currentUser.id));

                PlayersAPI.query(options).enqueue(new retrofit2.Callback<List<Player>>() {
                    @Override
                    public void onResponse(Call<List<Player>> call, Response<List<Player>> response) {
                        List<Player> players = response.body();
                        if (players == null) {
                            return;
                        }

                        for (Player player : players) {
                            // Roster keys are strings, so the numeric player id is converted
                            // before the lookup.
                            if (currentUser.currentRole.team.roster.playerInfo.containsKey(String.valueOf(player.id))) {
                                Player.setCurrentPlayer(player);
                                Timber.d("Current player set:" + player.id);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Player>> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        }
    }
}
