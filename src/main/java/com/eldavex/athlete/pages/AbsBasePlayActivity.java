/*
 * Keeps a video pager and the playlist fragment in step: onCreate sets the subclass's layout,
 * wires the pager, then runs preLoadData and loadData, and the pager stays empty until the
 * fragment's initPlaylist calls back onInitialized with the play list. From then on, swiping the
 * pager calls the fragment's selectPlay, and a row click comes back as onPlayEventSelected, which
 * moves the pager. The custom-highlight flow goes showWSCButton, setWSCPlayerParams, a confirm
 * dialog, requestWSC and then a view intent for the returned request. Most other methods are hooks
 * that do nothing, or return false, null or 0, until a subclass overrides them.
 */
package com.eldavex.athlete.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldavex.athlete.R;
import com.eldavex.network.apis.WSCAPI;
import com.eldavex.network.models.Play;
import com.eldavex.network.models.Telestration;
import com.eldavex.network.models.WSCRequest;
import com.eldavex.utils.KOIToastUtils;
import com.eldavex.widgets.FloatingActionsMenu;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A screen of plays: a pager with one video page per play above the playlist fragment
 * (R.id.play_fragment), an optional floating-action menu and the custom-highlight action.
 * Subclasses load their list in loadData and hand it to the play fragment, which reports back
 * through onInitialized.
 */
public abstract class AbsBasePlayActivity extends AbsBaseActivity implements View.OnClickListener,
        AbsBasePlayFragment.Callbacks {

    /**
     * Whether the screen's list comes from a game or a reel; getListIdType's value is passed to
     * every video page the pager adapter makes.
     */
    public enum ListIdType { GAME, REEL }

    public static final Integer[] WSC_SUPPORTED_SPORT_IDS = {1};

    protected ViewPager mPagerView;
    /**
     * Replaced on every onInitialized; it stays null until the first list arrives, which
     * onPlayEventSelected checks for.
     */
    protected FragmentPagerAdapter mAdapter;
    /**
     * Found in onCreate; the pager listener, back handling and the selection callbacks all go
     * through it, so the layout must hold R.id.play_fragment.
     */
    protected AbsBasePlayFragment mAbsBasePlayFragment;
    /**
     * Null when the layout has no R.id.fam; then the menu listeners are not set and back skips
     * straight to the fragment.
     */
    protected FloatingActionsMenu mFamView;
    protected View mFamLayout;
    /**
     * Shown only while the menu is expanded; a tap on it collapses the menu.
     */
    protected View mVeilView;
    protected boolean canAddPlaysToReel;
    /**
     * The user's player ids on the game's roster, joined with ";"; null until known.
     */
    protected String WSCPlayersParams;
    /**
     * Limits postLoadData to the first onInitialized; later lists rebuild the pager but do not run
     * it again.
     */
    private boolean mPostLoaded;

    /**
     * The layout must contain R.id.pager and R.id.play_fragment, read right after setContentView,
     * and R.id.toolbar_actionbar, since getSupportActionBar is used without a check.
     */
    protected abstract int getContentViewRes();

    protected abstract ListIdType getListIdType();

    protected abstract int getListId();

    /**
     * Called last in onCreate; until the plays reach the fragment's initPlaylist the pager has no
     * adapter.
     */
    protected abstract void loadData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything is loaded again, so no fragment comes back before its data
        super.onCreate(null);
        setContentView(getContentViewRes());

        // Must follow setContentView; the cast fails if R.id.play_fragment holds another fragment
        // type.
        mAbsBasePlayFragment = (AbsBasePlayFragment) getSupportFragmentManager().findFragmentById(R.id.play_fragment);
        mPagerView = (ViewPager) findViewById(R.id.pager);
        // The other direction is onPlayEventSelected: its setCurrentItem fires this listener
        // again, which only marks the same row once more.
        mPagerView.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mAbsBasePlayFragment.selectPlay(position);
            }
        });

        mFamView = (FloatingActionsMenu) findViewById(R.id.fam);
        mFamLayout = findViewById(R.id.fam_layout);
        mVeilView = findViewById(R.id.veil);
        if (mFamView != null) {
            // When the menu exists, the layout must also have R.id.fab_menu and R.id.veil.
            findViewById(R.id.fab_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFAMExpanded(!mFamView.isExpanded());
                }
            });
            mVeilView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFAMExpanded(false);
                }
            });
        }

        // Makes the toolbar the support action bar, which the next two lines rely on.
        getActionBarToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // Both run inside onCreate, before the base class's onPostCreate looks up the drawer and
        // swipe-refresh views.
        preLoadData();
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 0 is the default and means no menu is inflated.
        if (getMenuId() != 0) {
            getMenuInflater().inflate(getMenuId(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            upButtonClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open menu, then lets the fragment leave bulk mode, and only then
        // leaves the screen.
        if (mFamView != null && mFamView.isExpanded()) {
            setFAMExpanded(false);
        } else if (!mAbsBasePlayFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Builds one video page per play and the header; the first time, postLoadData follows.
     */
    @Override
    public void onInitialized(List<Play> plays) {
        // A new adapter for each list, then the hooks run in order: setUpDescriptions,
        // checkPermissions, and postLoadData only the first time.
        mAdapter = new PlayPagerAdapter(plays);
        mPagerView.setAdapter(mAdapter);
        setUpDescriptions();
        checkPermissions();
        if (!mPostLoaded) {
            mPostLoaded = true;
            postLoadData();
        }
    }

    /**
     * Shows the page of the play at this position of the list.
     */
    @Override
    public void onPlayEventSelected(int position, int playId, int eventId) {
        // The position is the play's index in the fragment's full list; -1 for a play not in it,
        // or any call before the first list, is ignored.
        if (mAdapter != null && position >= 0 && position < mAdapter.getCount()) {
            mPagerView.setCurrentItem(position);
        }
    }

    protected void showFAM() {
        if (mFamLayout != null) {
            mFamLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setFAMExpanded(boolean expanded) {
        if (expanded) {
            mFamView.expand();
        } else {
            mFamView.collapse();
        }
        // Keeps the veil in step with the menu.
        mVeilView.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the custom-highlight action once the user's player ids are known.
     */
    protected void showWSCButton() {
        if (WSCPlayersParams == null) {
            // setWSCPlayerParams calls back here when it has them
            setWSCPlayerParams();
            return;
        }
        // Layouts without the button get nothing; each call sets a new click listener in place of
        // the last.
        View button = findViewById(R.id.wsc_button);
        if (button == null) {
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The body is getWSCContent's string resource; only the positive button goes on to
                // requestWSC.
                new MaterialDialog.Builder(AbsBasePlayActivity.this)
                        .title(R.string.custom_highlight)
                        .content(getWSCContent())
                        .positiveText(R.string.action_create)
                        .negativeText(R.string.action_cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                requestWSC();
                            }
                        })
                        .show();
            }
        });
    }

    private void requestWSC() {
        // The subclass builds the request; the same object gives the query fields once the reply
        // comes.
        final WSCRequest request = getWSCRequest();
        WSCAPI.query(request).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The body is taken as the id of the created request; an empty body, or none,
                // shows the error toast and opens nothing.
                String requestId = response.body();
                if (TextUtils.isEmpty(requestId)) {
                    KOIToastUtils.toast(AbsBasePlayActivity.this, R.string.order_season_highlights_error);
                    return;
                }
                // The request id and each non-null user, game and player id become query
                // parameters; analytics are sent only after the view intent starts.
                Uri.Builder uriBuilder = Uri.parse("http://highlights.example/index.aspx").buildUpon();
                if (request.userId != null) uriBuilder.appendQueryParameter("userId", request.userId);
                if (request.gameId != null) uriBuilder.appendQueryParameter("gameId", request.gameId);
                if (request.playerId != null) uriBuilder.appendQueryParameter("playerId", request.playerId);
                uriBuilder.appendQueryParameter("requestId", requestId);
                startActivity(new Intent(Intent.ACTION_VIEW, uriBuilder.build()));
                WSCTrackAnalytics();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                KOIToastUtils.toast(AbsBasePlayActivity.this, R.string.order_season_highlights_error);
            }
        });
    }

    /**
     * The hooks from here on do nothing, or return false, null or 0, by default; a subclass
     * overrides the ones its screen uses.
     */
    protected void preLoadData() {
    }

    /**
     * Runs once the list is loaded.
     */
    protected void postLoadData() {
    }

    protected void upButtonClicked() {
        finish();
    }

    protected int getMenuId() {
        return 0;
    }

    protected void setUpDescriptions() {
    }

    protected void checkPermissions() {
    }

    protected boolean hasFAMPermissions() {
        return false;
    }

    protected List<Telestration> getTelestrations() {
        return null;
    }

    protected boolean isTelestrationViewable() {
        return false;
    }

    protected boolean isTelestrationEditable() {
        return false;
    }

    protected boolean getSharingPermission() {
        return false;
    }

    protected boolean isUploadedBySameTeam() {
        return false;
    }

    protected boolean WSCSupported() {
        return false;
    }

    protected int getWSCContent() {
        return 0;
    }

    protected WSCRequest getWSCRequest() {
        return null;
    }

    /**
     * Called when showWSCButton finds WSCPlayersParams null; with this default nothing is set and
     * the button stays hidden.
     */
    protected void setWSCPlayerParams() {
    }

    protected void WSCTrackAnalytics() {
    }

    /**
     * One VideoFragment per play; getItem gives the page already made for a position.
     */
    private class PlayPagerAdapter extends FragmentPagerAdapter {
        /**
         * The list given to onInitialized, so page positions match indexes in the fragment's full
         * play list.
         */
        private final List<Play> mPlays;
        /**
         * Pages made so far, by position; getItem returns the same VideoFragment for a position
         * while this adapter is in use.
         */
        private final SparseArray<VideoFragment> mPages = new SparseArray<>();

        PlayPagerAdapter(List<Play> plays) {
            super(getSupportFragmentManager());
            mPlays = plays;
        }

        @Override
        public Fragment getItem(int position) {
            VideoFragment page = mPages.get(position);
            if (page == null) {
                page = VideoFragment.newInstance(getListIdType(), mPlays.get(position));
                mPages.put(position, page);
            }
            return page;
        }

        @Override
        public int getCount() {
            // One page per play, so pager position and play index are the same number.
            return mPlays.size();
        }
    }
}
