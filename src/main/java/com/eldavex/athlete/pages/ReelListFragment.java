/*
 * Shows a grid of reels fetched from the server and passes reel taps to the hosting activity
 * through the Callbacks interface. loadData asks ReelsAPI for the first page of non-deleted reels,
 * newest update first, optionally filtered by name. The response goes to onReelsLoaded, which
 * either shows an empty view or keeps the reels in mReels and redraws the collection. The bind
 * method then reads mReels to fill each row. updateReel lets other screens change the plays of a
 * loaded reel in place.
 */
package com.eldavex.athlete.pages;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.eldavex.Config;
import com.eldavex.athlete.APIPermissions;
import com.eldavex.athlete.R;
import com.eldavex.network.apis.ReelsAPI;
import com.eldavex.network.models.Reel;
import com.eldavex.network.models.Role;
import com.eldavex.network.models.Share;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOIDateUtils;
import com.eldavex.utils.KOIToastUtils;
import com.eldavex.utils.KOIUtils;
import com.eldavex.utils.events.DataLoadedEvent;
import com.eldavex.utils.internal.Permissioned;
import com.eldavex.utils.internal.PermissionsCache;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReelListFragment extends AbsListFragment {
    /**
     * No-op listener used while no activity is attached, so a tap that arrives after detach does
     * nothing.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onReelSelected(Reel reel, View clickedView) {}
    };
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Holds the reels the grid binds against; it is null until the first non-empty load, and after
     * an empty result that follows a fresh load.
     */
    private List<Reel> mReels;

    public interface Callbacks {
        void onReelSelected(Reel reel, View clickedView);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.f_reellist;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement Callbacks fails as soon as it attaches, not on the first
        // tap.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the reference to the leaving activity and falls back to the no-op callbacks.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    protected void loadData() {
        // For query "kick" the request carries name=kick, sortOrder=desc, sortBy=updatedAt,
        // start=0, count=LOADING_ITEM_COUNT and isDeleted=0; with no query or an empty one, the
        // name filter is left out.
        String query = mArguments.getString("query");
        HashMap<String, String> options = new HashMap<>();
        if (!TextUtils.isEmpty(query)) {
            options.put("name", query);
        }
        options.put("sortOrder", "desc");
        options.put("sortBy", "updatedAt");
        // The offset is always 0, so every load asks for the first page again.
        options.put("start", "0");
        options.put("count", String.valueOf(LOADING_ITEM_COUNT));
        options.put("isDeleted", "0");

        // The reels are requested for the role ids that APIPermissions returns.
        Integer[] relatedRoleIds = new APIPermissions().getRoleIds();

        ReelsAPI.getReels(relatedRoleIds, options)
                .enqueue(new Callback<List<Reel>>() {
                    @Override
                    public void onResponse(Call<List<Reel>> call,
                                           Response<List<Reel>> response) {
                        List<Reel> reels = response.body();
                        for(Reel reel : reels) {
                            // Any cached permissions for these reels are cleared first, so later
                            // permission checks such as the share button see fresh data.
                            PermissionsCache.getPermissionCache().discardPermission(reel);
                        }
                        onReelsLoaded(reels);
                    }

                    @Override
                    public void onFailure(Call<List<Reel>> call, Throwable t) {
                        t.printStackTrace();
                        // Loading stops, so that a refresh can try again.
                        eventBus.post(new DataLoadedEvent(false));
                        showLoadMoreProgress(false);
                    }
                });
    }

    public void onReelsLoaded(List<Reel> newlyLoadedReels) {
        // The response can arrive after the fragment has been removed, when views and resources
        // are no longer usable.
        if (!isAdded()) {
            return;
        }

        // On a fresh load the old list is thrown away, so an empty result is treated as "nothing
        // at all" rather than "no more pages".
        mReels = isNewlyLoaded ? null : mReels;
        if (newlyLoadedReels.size() == 0) {
            // Reels already on screen means a load-more found nothing new, so only the progress
            // footer is hidden; otherwise the empty view is shown.
            if (mReels != null && mReels.size() != 0) {
                // no more reels when loading
                if (Config.DEBUGGABLE) {
                    KOIToastUtils.toast(mActivity, R.string.no_films_loaded);
                }
                showLoadMoreProgress(false);
            } else {
                // no reels from the scratch
                if (mArguments.containsKey("query")) {
                    mImageView.setImageResource(R.drawable.search_no_results_found);
                    mEmptyTextView.setText(getString(R.string.no_results_found).toUpperCase());
                    mEmptyTextView.setTypeface(mBoldTypeFace);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                    mEmptyTextContentView.setText(R.string.no_reel_results_found_content);
                    mEmptyView.setPadding(0, 0, 0, 0);
                } else {
                    mImageView.setImageResource(R.drawable.empty_reels);
                    mEmptyTextView.setVisibility(View.GONE);
                    mEmptyTextContentView.setText(R.string.no_reels_loaded_athlete);
                }
                showEmptyView(true);
            }
            eventBus.post(new DataLoadedEvent(false));
        } else { // some new reels
            // sort reels by updatedAt, newest first
            Collections.sort(newlyLoadedReels, new Comparator<Reel>() {
                @Override
                public int compare(Reel lhs, Reel rhs) {
                    return rhs.updatedAt.compareTo(lhs.updatedAt);
                }
            });

            // The new page replaces the current list rather than being added to it.
            mReels = newlyLoadedReels;
            updateCollectionView();
            eventBus.post(new DataLoadedEvent(false));
        }
    }

    @Override
    protected int getItemCount() {
        return mReels.size();
    }

    @Override
    protected int getDisplayColumns() {
        return getResources().getInteger(R.integer.film_home_grid_columns);
    }

    @Override
    protected int getRowViewRes() {
        return R.layout.r_reel;
    }

    @Override
    public void bindCollectionItemView(Context context, View view, int groupId, int indexInGroup,
            int dataIndex, Object tag) {
        // Positions past the end of mReels are left unbound.
        if (dataIndex < mReels.size()) {
            final Reel reel = mReels.get(dataIndex);
            TextView date = ButterKnife.findById(view, R.id.date);
            TextView title = ButterKnife.findById(view, R.id.title);
            TextView source = ButterKnife.findById(view, R.id.source);
            TextView share = ButterKnife.findById(view, R.id.share);

            source.setTypeface(mMediumTypeFace);

            Role currentRole = User.getCurrentUser().currentRole;

            String sourceText = getSource(currentRole, reel);
            // getSource returns null when no source user is found, so the label becomes empty, or
            // just the id in debuggable builds.
            if (TextUtils.isEmpty(sourceText)) {
                sourceText = "";
            }
            if (Config.DEBUGGABLE) {
                sourceText += " (" + reel.id + ")";
            }
            source.setText(sourceText);

            title.setTypeface(mBoldTypeFace);
            title.setText(reel.name);

            date.setTypeface(mMediumTypeFace);
            date.setText(KOIDateUtils.convertDate(reel.updatedAt));

            share.setTypeface(mMediumTypeFace);
            // INVISIBLE rather than GONE keeps the share control's space, so rows line up whether
            // or not sharing is allowed.
            share.setVisibility(reel.hasPermissionsForOption(
                    Permissioned.KOIPermissionOption.KOIPermissionOptionSharing.optionValue,
                    User.getCurrentUser()) ? View.VISIBLE : View.INVISIBLE);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSharingManager.shareReelSecond(reel);
                }
            });

            ButterKnife.findById(view, R.id.reel_target)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Goes through mCallbacks at tap time, so after detach the tap reaches
                            // the no-op callbacks.
                            mCallbacks.onReelSelected(reel, v);
                        }
                    });
        }
    }

    public void updateReel(int reelId, List<Integer> plays) {
        if (mReels == null) {
            return;
        }
        // Every reel with a matching id is updated. Only the objects are changed; the grid shows
        // the new plays when rows are bound again.
        for (Reel reel : mReels) {
            if (reel.id != null && reel.id.equals(reelId)) {
                reel.plays = KOIUtils.intList2StrList(plays);
            }
        }
    }

    private String getSource(Role role, Reel reel) {
        // if the current user owns the reel, show the current user; otherwise if the team owns it,
        // show the uploader; otherwise show the user who shared the reel

        User sourceUser = null;
        Share shareForRole = null;
        String sourceLabel = null;
        // Ownership is checked in order: current user, then the role's team via the uploader, then
        // a share made to the role.
        if (reel.isOwnedByUser(User.getCurrentUser())) {
            sourceUser = User.getCurrentUser();
        } else if (reel.isOwnedByTeam(role.team)) {
            sourceUser = mRelatedUserMap.get(reel.uploaderUserId);
        } else {
            shareForRole = reel.getShare(role);
            if (shareForRole != null) {
                sourceUser = mRelatedUserMap.get(shareForRole.userId);
            }
        }

        if (sourceUser != null) {
            // The "shared by" wording is used only when the share branch found a user; owner and
            // team cases use "created by".
            sourceLabel = getString(
                    shareForRole != null ? R.string.shared_by : R.string.created_by,
                    sourceUser.getFullName(true));
        }

        return sourceLabel;
    }
}
