/*
 * Base fragment that shows one list in a CollectionView, swaps between loading, empty and content
 * views, and pages on scroll. The host calls loadFromArguments, which resets paging and, except on
 * film home, first fetches related users into mRelatedUserMap. attachArguments then keeps the
 * Bundle and calls the subclass loadData. updateCollectionView rebuilds a single-group inventory
 * from getItemCount() and rebinds this fragment as the adapter, keeping the scroll position unless
 * EXTRA_IS_FULL_RELOAD is set. onScroll calls loadData again with that flag cleared once the end
 * of the list is visible. The fragment also acts as listener for both sharing managers and opens
 * the sharing dialogs.
 */
package com.eldavex.athlete.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.eldavex.athlete.R;
import com.eldavex.managers.SharingManager;
import com.eldavex.managers.V3SharingManager;
import com.eldavex.network.apis.UserAPI;
import com.eldavex.network.models.Shares;
import com.eldavex.network.models.User;
import com.eldavex.network.models.V3GameRelation;
import com.eldavex.network.models.V3Share;
import com.eldavex.utils.KOIBus;
import com.eldavex.utils.KOILogUtils;
import com.eldavex.utils.events.DataLoadedEvent;
import com.eldavex.utils.internal.BusProvider;
import com.eldavex.widgets.CollectionView;
import com.eldavex.widgets.CollectionViewCallbacks;
import com.eldavex.widgets.LoadMoreCallbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public abstract class AbsListFragment extends Fragment
        implements CollectionViewCallbacks,
        AbsListView.OnScrollListener,
        SharingManager.EldavexSharingListener,
        V3SharingManager.V3EldavexSharingListener,
        SharingManager.TeamSharingListener {

    public static final String EXTRA_QUERY = "query";
    public static final String EXTRA_GAME_ID_FROM_FILM_HOME = "game_id_from_film_home";
    public static final String EXTRA_IS_FULL_RELOAD = "is_full_reload";

    /**
     * Load-more only starts once at least 20 items are loaded, so a first page shorter than 20
     * never pages further.
     */
    protected static final int LOADING_ITEM_COUNT = 20;
    /**
     * Serves both as the size of the related-user request and as the id of the one inventory
     * group.
     */
    protected static final int LOADING_USER_COUNT = 1000;
    /**
     * Duration of the fade-in after a full reload, in milliseconds.
     */
    protected static final int ANIM_DURATION = 500;

    private static String TAG = KOILogUtils.makeLogTag(AbsListFragment.class);
    /* context */
    protected AbsBaseActivity mActivity;
    protected SharingManager mSharingManager;
    protected V3SharingManager mV3SharingManager;
    /* event bus for post/ receiving events */
    protected KOIBus eventBus = new BusProvider().get();
    /* bundle for putting all arguments */
    protected Bundle mArguments;
    /* views */
    protected CollectionView mCollectionView;
    protected TextView mEmptyTextView;
    protected TextView mEmptyTextContentView;
    protected View mEmptyView;
    protected ImageView mImageView;
    protected View mLoadingView;
    /* loading related */
    protected boolean isLoading;
    /**
     * Set true by loadFromArguments and cleared by the first scroll callback.
     */
    protected boolean isNewlyLoaded;
    /**
     * Item count after the last non-empty update. Zero means nothing has been shown yet, which is
     * the only case where an empty result shows the empty view.
     */
    protected int start;
    /**
     * Reset to 1 on every loadFromArguments.
     */
    protected Integer mPage = 1;
    /**
     * Keyed by user id. It is rebuilt on each non-film-home load and never filled on the film-home
     * path.
     */
    protected Map<Integer, User> mRelatedUserMap;
    protected boolean isHighlightsHeader;
    protected boolean isSuggestedHeader;
    /**
     * When true, loadFromArguments skips the related-user fetch and loads at once.
     */
    protected boolean isFilmHome = false;
    /* fonts */
    protected Typeface mBoldTypeFace;
    protected Typeface mRegularTypeFace;
    protected Typeface mMediumTypeFace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity is set in onAttach, which the fragment lifecycle runs before onCreate, so the
        // assets are reachable here.
        mBoldTypeFace = TypefaceUtils.load(mActivity.getAssets(), "KODIN-Bold.otf");
        mRegularTypeFace = TypefaceUtils.load(mActivity.getAssets(), "KODIN-Regular.otf");
        mMediumTypeFace = TypefaceUtils.load(mActivity.getAssets(), "KODIN-Medium.otf");
        mSharingManager = new SharingManager(mActivity);
        mSharingManager.setSharingListener(this);
        mV3SharingManager = new V3SharingManager(mActivity);
        mV3SharingManager.setSharingListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentViewRes(), container, false);

        mCollectionView = ButterKnife.findById(view, R.id.collection_view);
        mEmptyTextView = ButterKnife.findById(view, R.id.empty_text);
        mEmptyTextContentView = ButterKnife.findById(view, R.id.empty_text_content);
        mEmptyView = ButterKnife.findById(view, R.id.empty);
        mLoadingView = ButterKnife.findById(view, R.id.loading);
        mImageView = ButterKnife.findById(view, R.id.logo);

        // This fragment receives scroll events itself; onScroll drives paging.
        mCollectionView.setOnScrollListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the host is not an AbsBaseActivity.
        mActivity = (AbsBaseActivity) activity;
    }

    public boolean canCollectionViewScrollUp() {
        // A direction of -1 asks whether the list can still scroll toward its top.
        return ViewCompat.canScrollVertically(mCollectionView, -1);
    }

    public void animateReload() {
        // The list becomes fully transparent and then fades in over ANIM_DURATION with
        // deceleration.
        mCollectionView.setAlpha(0f);
        mCollectionView.animate()
                .alpha(1.0f)
                .setDuration(ANIM_DURATION)
                .setInterpolator(new DecelerateInterpolator());
    }

    public void addSuggestedUpdateHeader(View view) {
        // Only these two pairs track their header flags; addCollectionViewHeader leaves both flags
        // unchanged.
        isSuggestedHeader = true;
        mCollectionView.addHeaderView(view);
    }

    public void addHighlightsHeader(View view) {
        isHighlightsHeader = true;
        mCollectionView.addHeaderView(view);
    }

    public void removeSuggestedUpdateHeader(View view) {
        isSuggestedHeader = false;
        mCollectionView.removeHeaderView(view);
    }

    public void removeHighlightsHeader(View view) {
        isHighlightsHeader = false;
        mCollectionView.removeHeaderView(view);
    }

    public void addCollectionViewHeader(View view) {
        mCollectionView.addHeaderView(view);
    }

    public boolean isCollectionViewHeaderSet() {
        // Counts any header, whichever method added it.
        return mCollectionView.getHeaderViewsCount() > 0;
    }

    /**
     * Resets paging and disables scrolling until updateCollectionView turns it back on. Film home
     * loads directly. Other screens first fetch up to 1000 related users; if that fetch fails,
     * the data loads with no related users.
     */
    public void loadFromArguments(final Bundle arguments) {
        /* an indicator for loading more */
        start = 0;

        /*
         * an indicator for whether to disable
         * scrolling while reloading
         */
        isNewlyLoaded = true;
        // Paging state is reset before any request, so a reload always starts again from the first
        // page.
        mPage = 1;
        // isNewlyLoaded is true here, so scrolling stays disabled until updateCollectionView
        // enables it.
        mCollectionView.setScrollEnabled(!isNewlyLoaded);
        eventBus.post(new DataLoadedEvent(true));

        if (isFilmHome) {
            attachArguments(arguments);
        } else {
            Map<String, String> options = new HashMap<>();
            // Asks for up to LOADING_USER_COUNT users related to the current user.
            options.put("relatedUserId", String.valueOf(User.getCurrentUser().id));
            options.put("count", String.valueOf(LOADING_USER_COUNT));

            UserAPI.getUsers(options).enqueue(new Callback<List<User>>() {
                @Override
                public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                    List<User> users = response.body();
                    // The map is replaced, not merged, so users from an earlier load do not
                    // remain. A null body leaves it empty.
                    mRelatedUserMap = new HashMap<>();
                    if (users != null) {
                        for (User user : users) {
                            mRelatedUserMap.put(user.id, user);
                        }
                    }

                    // loadData runs only after the users arrive, so subclasses can read
                    // mRelatedUserMap while loading.
                    attachArguments(arguments);
                }

                @Override
                public void onFailure(Call<List<User>> call, Throwable t) {
                    t.printStackTrace();
                    KOILogUtils.LOGD("Retrofit", "User Failure - " + t.getMessage());
                    // As with no users: the list loads without their names.
                    mRelatedUserMap = new HashMap<>();
                    attachArguments(arguments);
                }
            });
        }
    }

    /**
     * A Bundle with EXTRA_QUERY always forces a full reload. An empty query hides the loading view
     * and the list and returns before mArguments changes or loadData runs; for example "" loads
     * nothing, while "abc" shows the loading view and loads.
     */
    private void attachArguments(Bundle arguments) {
        if (arguments.containsKey(EXTRA_QUERY)) {
            arguments.putBoolean(EXTRA_IS_FULL_RELOAD, true);
            if (TextUtils.isEmpty(arguments.getString(EXTRA_QUERY))) {
                mLoadingView.setPadding(0, 0, 0, 0);
                mLoadingView.setVisibility(View.GONE);
                mCollectionView.setVisibility(View.GONE);

                /* do NOT show loading view */
                return;
            }
            /* show loading view */
            showLoadingView();
        }

        // The caller's Bundle instance is kept, so later flag changes in onScroll write into it.
        mArguments = arguments;

        loadData();
    }

    public void setContentTopClearance(int clearance) {
        mCollectionView.setContentTopClearance(clearance);
    }

    protected abstract int getContentViewRes();

    protected abstract int getRowViewRes();

    protected abstract int getDisplayColumns();

    protected abstract void loadData();

    protected void showEmptyView(boolean visible) {
        // The empty view and the list are never visible together, and the loading view is always
        // hidden.
        mEmptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mCollectionView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    protected void showLoadingView() {
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mCollectionView.setVisibility(View.GONE);
    }

    protected void showLoadMoreProgress(boolean shown) {
        // Progress is shown only when the host implements LoadMoreCallbacks; otherwise nothing
        // happens.
        if (mActivity instanceof LoadMoreCallbacks) {
            ((LoadMoreCallbacks) mActivity).showProgressBar(shown);
        }
    }

    @Override
    public View newCollectionItemView(Context context, int groupId, ViewGroup container) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every item uses the same row layout, whatever its group.
        return inflater.inflate(getRowViewRes(), container, false);
    }

    protected abstract int getItemCount();

    /**
     * Builds one header-less group whose items point at data indexes 0 to dataLength-1; for
     * dataLength 3 the items map to 0, 1 and 2.
     */
    protected CollectionView.Inventory prepareInventory(int dataLength) {
        CollectionView.Inventory inventory = new CollectionView.Inventory();
        CollectionView.InventoryGroup group = new CollectionView.InventoryGroup(LOADING_USER_COUNT)
                .setDisplayCols(getDisplayColumns())
                .setShowHeader(false)
                .setHeaderLabel("");

        for (int i = 0; i < dataLength; ++i) {
            group.addItemWithCustomDataIndex(i);
        }

        inventory.addGroup(group);
        return inventory;
    }

    protected void updateCollectionView() {
        CollectionView.Inventory inventory;
        int dataLength = getItemCount();

        // Read first because it decides both whether to keep the scroll position and whether to
        // fade in.
        boolean dataIsFullReload = mArguments.getBoolean(EXTRA_IS_FULL_RELOAD);
        // Only an empty first page shows the empty view. An empty result after items were shown
        // still rebuilds the list.
        if (start == 0 && dataLength == 0) {
            showEmptyView(true);
            inventory = new CollectionView.Inventory();
        } else {
            // The inventory always covers every loaded item, not just the new page; a first page
            // of 20 sets start to 20, and a load-more that brings the total to 40 rebuilds all 40.
            start = dataLength;
            showEmptyView(false);
            inventory = prepareInventory(dataLength);
        }

        KOILogUtils.LOGD(TAG, "Updating CollectionView with inventory, # groups = " +
                inventory.getGroupCount() + " total items = " + inventory.getTotalItemCount());

        // preserve scroll position when loading more
        Parcelable state = null;
        if (!dataIsFullReload) {
            // The position is saved before the adapter and inventory are replaced so it can be
            // restored afterwards.
            state = mCollectionView.onSaveInstanceState();
        }

        // Scrolling is enabled again once data is ready.
        mCollectionView.setScrollEnabled(true);

        if (!(this instanceof CollectionViewCallbacks)) {
            throw new ClassCastException("Fragment must implement CollectionViewCallback.");
        }

        mCollectionView.setCollectionAdapter(this);

        mCollectionView.updateInventory(inventory, dataIsFullReload);

        if (state != null) {
            mCollectionView.onRestoreInstanceState(state);
        }
        // Only a full reload fades in; a load-more appends without animation.
        if (dataIsFullReload) {
            animateReload();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // nothing to do here
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, firstVisibleItem 10, visibleItemCount 10 and totalItemCount 20 give 20 >=
        // 20, so the end is in view.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
        // Any scroll callback clears isNewlyLoaded.
        isNewlyLoaded = false;
        // Requiring firstVisibleItem > 0 stops paging while the list sits at its top. Nothing in
        // this class clears isLoading, so the next load-more waits until it is set back to false.
        if (firstVisibleItem > 0 && loadMore && !isLoading && getItemCount() >= LOADING_ITEM_COUNT) {
            isLoading = true;
            if (mActivity instanceof LoadMoreCallbacks) {
                showLoadMoreProgress(true);
            }
            mArguments.putBoolean(EXTRA_IS_FULL_RELOAD, false); // explicitly state this is not a new load
            // loadData sees the same mArguments with the flag now false, so updateCollectionView
            // keeps the scroll position.
            loadData();
        }
    }

    @Override
    public void openEldavexSharing(Shares shares, boolean isBreakdownShared) {
        // The breakdown flag goes through the dialog arguments, while the shares are set directly
        // on the dialog.
        Bundle bundle = new Bundle();
        bundle.putBoolean(EldavexSharingFragment.EXTRA_BREAKDOWN_SHARED, isBreakdownShared);
        FragmentManager fm = getFragmentManager();
        EldavexSharingFragment eldavexSharingFragment = new EldavexSharingFragment();
        eldavexSharingFragment.setArguments(bundle);
        eldavexSharingFragment.setShares(shares);
        eldavexSharingFragment.show(fm, "EldavexSharingFragment");
    }

    @Override
    public void openV3EldavexSharing(List<V3Share> shares, V3GameRelation gr, boolean isBreakdownShared) {
        // The shares and the game relation are set on the dialog; only the breakdown flag goes
        // through its arguments.
        Bundle bundle = new Bundle();
        bundle.putBoolean(V3EldavexSharingFragment.EXTRA_BREAKDOWN_SHARED, isBreakdownShared);
        FragmentManager fm = getFragmentManager();
        V3EldavexSharingFragment v3EldavexSharingFragment = new V3EldavexSharingFragment();
        v3EldavexSharingFragment.setArguments(bundle);
        v3EldavexSharingFragment.setShares(shares);
        v3EldavexSharingFragment.setGameRelation(gr);
        v3EldavexSharingFragment.show(fm, "V3KrossoverSharingFragment");
    }

    @Override
    public void openTeamSharing(Shares shares) {
        // No arguments Bundle is used; only the shares are passed to this dialog.
        FragmentManager fm = getFragmentManager();
        TeamSharingFragment teamSharingFragment = new TeamSharingFragment();
        teamSharingFragment.setShares(shares);
        teamSharingFragment.show(fm, "TeamSharingFragment");
    }
}
