package com.eldavex.athlete.pages;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.eldavex.athlete.R;
import com.eldavex.network.models.Role;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOIBus;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIUtils;
import com.eldavex.utils.events.DataLoadedEvent;
import com.eldavex.utils.events.RosterUpdateEvent;
import com.eldavex.utils.internal.BusProvider;
import com.eldavex.widgets.CollectionView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Base of every screen but the launch decider. Gives the shared bus and fonts, the toolbar, and,
 * when the layout has them, the navigation drawer (R.id.drawer_layout holding R.id.nav_list) and
 * pull-to-refresh (R.id.swipe_refresh_layout). Both are looked up after the subclass has set its
 * content view. A screen resumed without a signed-in user is replaced by the login screen.
 */
public abstract class AbsBaseActivity extends AppCompatActivity {

    /* drawer items before the athlete roles */
    protected static final int NAVDRAWER_ITEM_FILM = 0;
    protected static final int NAVDRAWER_ITEM_REELS = 1;
    protected static final int NAVDRAWER_ITEM_ANALYTICS = 2;
    private static final int NAVDRAWER_ITEM_SETTINGS = 3;
    private static final int NAVDRAWER_FIXED_ITEMS = 4;

    private static final int HEADER_HIDE_ANIM_DURATION = 300;

    /* the one process-wide bus */
    protected KOIBus eventBus = new BusProvider().get();

    /* fonts */
    protected Typeface mBoldTypeFace;
    protected Typeface mMediumTypeFace;

    private Toolbar mActionBarToolbar;
    private DrawerLayout mDrawerLayout;
    private ListView mNavListView;
    private List<Role> mNavRoles = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private int mProgressBarTopWhenActionBarShown;

    /* toolbar auto-hide */
    private List<View> mHideableHeaderViews = new ArrayList<>();
    private boolean mActionBarShown = true;

    private BaseBusEventHandler mBaseBusEventHandler = new BaseBusEventHandler();

    private class BaseBusEventHandler {
        @Subscribe public void onDataLoaded(DataLoadedEvent e) {
            if (!e.isLoading && mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOrientation();
        mBoldTypeFace = TypefaceUtils.load(getAssets(), "KODIN-Bold.otf");
        mMediumTypeFace = TypefaceUtils.load(getAssets(), "KODIN-Medium.otf");
        eventBus.register(mBaseBusEventHandler);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // A title the screen gave its toolbar stays; the activity's label would replace it here.
        if (mActionBarToolbar != null && mActionBarToolbar.getTitle() != null) {
            setTitle(mActionBarToolbar.getTitle());
        }
        super.onPostCreate(savedInstanceState);
        // The subclass has set its content view by now.
        setupNavDrawer();
        setupSwipeRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Signing out (e.g. in Settings) leaves the screens below signed-out: send the user to the
        // login screen with nothing behind it.
        if (!(this instanceof LoginActivity) && !(this instanceof EnvironmentActivity)
                && !KOIUtils.isUserLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        logScreen();
    }

    @Override
    protected void onDestroy() {
        eventBus.unregister(mBaseBusEventHandler);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    protected abstract void logScreen();

    /**
     * Called in onCreate before any view exists. Nothing by default.
     */
    protected void setOrientation() {
    }

    protected Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    /**
     * Ends the signed-in session and keeps the remembered e-mail ("login_email"). Opening the login
     * screen is left to the caller.
     */
    public void logout() {
        KOIPreference.remove("credentials");
        KOIPreference.remove("access_token");
        KOIPreference.remove("token_type");
        KOIPreference.remove("expires_in");
        KOIPreference.remove("refresh_token");
        KOIPreference.remove("user_email");
        KOIPreference.remove("fcm_token_saved_remotely");
        // league ids of the next user's teams may be missing from the stored map
        KOIPreference.remove("leagues_hash_map_token");
        User.setCurrentUser(null);
    }

    /**
     * Reports the signed-in user to analytics. The login screen, which knows the league, does it.
     */
    public void trackCurrentUser() {
    }

    /**
     * The version check passed: the search action is no longer gated.
     */
    protected void onUpdateChecked() {
        supportInvalidateOptionsMenu();
    }

    /* ---------- navigation drawer ---------- */

    /**
     * The drawer item of this screen, or -1 when it has none.
     */
    protected int getSelfNavDrawerItem() {
        return -1;
    }

    /**
     * Makes the role the current user's current role, keeps it and tells the screens.
     */
    protected void onAccountChangeRequested(Role role) {
        User user = User.getCurrentUser();
        user.currentRole = role;
        User.setCurrentUser(user);
        populateNavDrawer();
        eventBus.post(new RosterUpdateEvent());
    }

    private void setupNavDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout == null) {
            return;
        }
        mNavListView = (ListView) findViewById(R.id.nav_list);
        mNavListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                onNavDrawerItemClicked(position);
            }
        });
        populateNavDrawer();

        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(new DrawerArrowDrawable(toolbar.getContext()));
            toolbar.setNavigationContentDescription(R.string.nav_open);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }
    }

    private void populateNavDrawer() {
        if (mNavListView == null) {
            return;
        }
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.nav_film));
        items.add(getString(R.string.nav_reels));
        items.add(getString(R.string.nav_analytics));
        items.add(getString(R.string.nav_settings));

        // the other athlete roles of the user, to switch to
        mNavRoles.clear();
        User user = User.getCurrentUser();
        if (user != null) {
            for (Role role : User.getAllAthleteRoles()) {
                if (role.team != null && (user.currentRole == null
                        || !role.teamId.equals(user.currentRole.teamId))) {
                    mNavRoles.add(role);
                    items.add(getString(R.string.nav_switch_to, role.team.name));
                }
            }
        }
        mNavListView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_activated_1, items));
        if (getSelfNavDrawerItem() >= 0) {
            mNavListView.setItemChecked(getSelfNavDrawerItem(), true);
        }
    }

    private void onNavDrawerItemClicked(int position) {
        if (position == getSelfNavDrawerItem()) {
            return;
        }
        switch (position) {
            case NAVDRAWER_ITEM_FILM:
                FilmListActivity.callMe(this);
                break;
            case NAVDRAWER_ITEM_REELS:
                ReelListActivity.callMe(this);
                break;
            case NAVDRAWER_ITEM_ANALYTICS:
                PlayerAnalyticsActivity.callMe(this);
                break;
            case NAVDRAWER_ITEM_SETTINGS:
                SettingsActivity.callMe(this);
                return;
            default:
                onAccountChangeRequested(mNavRoles.get(position - NAVDRAWER_FIXED_ITEMS));
                return;
        }
        // the film home stays at the bottom; the other drawer screens replace each other
        if (getSelfNavDrawerItem() != NAVDRAWER_ITEM_FILM) {
            finish();
        }
    }

    /* ---------- pull to refresh ---------- */

    private void setupSwipeRefresh() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout == null) {
            return;
        }
        mSwipeRefreshLayout.setColorSchemeResources(R.color.theme_primary);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestDataRefresh();
            }
        });
        mSwipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return canSwipeRefreshChildScrollUp();
            }
        });
        updateSwipeRefreshProgressBarTop();
    }

    /**
     * Pull-to-refresh starts only when this is false, i.e. the list is at its top.
     */
    public boolean canSwipeRefreshChildScrollUp() {
        return false;
    }

    /**
     * A pull-to-refresh happened. The refresh indicator stops on DataLoadedEvent(false).
     */
    protected void requestDataRefresh() {
    }

    protected void setProgressBarTopWhenActionBarShown(int progressBarTopWhenActionBarShown) {
        mProgressBarTopWhenActionBarShown = progressBarTopWhenActionBarShown;
        updateSwipeRefreshProgressBarTop();
    }

    private void updateSwipeRefreshProgressBarTop() {
        if (mSwipeRefreshLayout == null) {
            return;
        }
        int top = mActionBarShown ? mProgressBarTopWhenActionBarShown : 0;
        int distance = (int) (64 * getResources().getDisplayMetrics().density);
        mSwipeRefreshLayout.setProgressViewOffset(false, top, top + distance);
    }

    /* ---------- toolbar auto-hide ---------- */

    /**
     * Hides the registered header views while the list scrolls down and shows them when it scrolls
     * up or is near its top.
     */
    protected void enableActionBarAutoHide(CollectionView collectionView) {
        collectionView.addOnScrollListener(new AbsListView.OnScrollListener() {
            private static final int ITEMS_THRESHOLD = 1;
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                if (firstVisibleItem <= ITEMS_THRESHOLD || firstVisibleItem < mLastFirstVisibleItem) {
                    autoShowOrHideActionBar(true);
                } else if (firstVisibleItem > mLastFirstVisibleItem) {
                    autoShowOrHideActionBar(false);
                }
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    protected void registerHideableHeaderView(View hideableHeaderView) {
        if (hideableHeaderView != null && !mHideableHeaderViews.contains(hideableHeaderView)) {
            mHideableHeaderViews.add(hideableHeaderView);
        }
    }

    private void autoShowOrHideActionBar(boolean show) {
        if (show == mActionBarShown) {
            return;
        }
        mActionBarShown = show;
        onActionBarAutoShowOrHide(show);
    }

    protected void onActionBarAutoShowOrHide(boolean shown) {
        for (View view : mHideableHeaderViews) {
            view.animate()
                    .translationY(shown ? 0 : -view.getBottom())
                    .alpha(shown ? 1 : 0)
                    .setDuration(HEADER_HIDE_ANIM_DURATION)
                    .setInterpolator(new DecelerateInterpolator());
        }
        updateSwipeRefreshProgressBarTop();
    }
}
