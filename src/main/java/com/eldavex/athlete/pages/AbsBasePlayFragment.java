/*
 * Shows a screen's plays as rows and drives selection and bulk edits. initPlaylist stores the full
 * list (mPlays, whose order is the pager's page order) and shows it as rows; showRows can later
 * show another set (mRows), so a row index and a page position can differ. The pager's position
 * arrives through selectPlay, and a clicked row is sent to the host as its index in mPlays.
 * bulkSelect switches row clicks from selecting to ticking; saving gathers the ticked ids and
 * leads through a reel or tag dialog to a network call, and a successful call ends bulk mode.
 * onCreateView must have run before any of these, since they use its views unchecked.
 */
package com.eldavex.athlete.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldavex.athlete.APIPermissions;
import com.eldavex.athlete.R;
import com.eldavex.network.apis.PlaysAPI;
import com.eldavex.network.apis.ReelsAPI;
import com.eldavex.network.models.CustomTag;
import com.eldavex.network.models.Play;
import com.eldavex.network.models.Reel;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOIResourceUtils;
import com.eldavex.utils.KOIToastUtils;
import com.eldavex.utils.events.ReelListUpdateEvent;
import com.eldavex.utils.internal.BusProvider;
import com.eldavex.utils.internal.Permissioned;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static butterknife.ButterKnife.findById;

/**
 * The playlist of a play screen. A row selection goes to the host's onPlayEventSelected with the
 * play's page position. Bulk mode checks plays for tagging or adding to a reel.
 */
public abstract class AbsBasePlayFragment extends Fragment {

    /**
     * Which save a bulk selection leads to: ADD_TO_REELS goes to chooseReel, any other value to
     * chooseCustomTags.
     */
    public enum BulkSelectType { CUSTOM_TAG, ADD_TO_REELS }

    /**
     * Implemented by the host activity.
     */
    public interface Callbacks {
        /**
         * Called from initPlaylist with the same list object, so the pager's pages and mPlays line
         * up.
         */
        void onInitialized(List<Play> plays);

        /**
         * position is the play's index in mPlays, not its row on screen, and -1 when the play is
         * not in mPlays; eventId comes from getEventId.
         */
        void onPlayEventSelected(int position, int playId, int eventId);
    }

    /**
     * Every play of the screen, in order; one pager page each.
     */
    protected List<Play> mPlays = new ArrayList<>();
    /**
     * The plays on screen now, set by showRows; the adapter, row clicks and scrolling read this
     * list, not mPlays.
     */
    private List<Play> mRows = new ArrayList<>();
    /**
     * The highlighted play, compared by reference in the adapter.
     */
    private Play mSelectedPlay;
    /**
     * Null outside bulk mode; row clicks, back and the adapter all test it.
     */
    private BulkSelectType mBulkSelectType;
    /**
     * Ticked plays; cleared by every bulkSelect call.
     */
    private final Set<Play> mCheckedPlays = new HashSet<>();

    private ListView mListView;
    private PlayAdapter mAdapter;
    private View mHeaderView;
    private TextView mHeaderTextView;
    private Button mHeaderActionView;
    private View mBulkBarView;
    private TextView mBulkTitleView;
    private View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_play, container, false);
        mListView = findById(view, R.id.playlist);
        mHeaderView = findById(view, R.id.playlist_header);
        mHeaderTextView = findById(view, R.id.playlist_header_text);
        mHeaderActionView = findById(view, R.id.playlist_header_action);
        mBulkBarView = findById(view, R.id.bulk_bar);
        mBulkTitleView = findById(view, R.id.bulk_title);
        mEmptyView = findById(view, R.id.playlist_empty);

        mAdapter = new PlayAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mRows, the rows on screen.
                onRowClicked(mRows.get(position));
            }
        });
        findById(view, R.id.bulk_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bulkSelect(false, null);
            }
        });
        findById(view, R.id.bulk_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBulkSelection();
            }
        });
        return view;
    }

    /**
     * Fills the list with every play and reports them to the host.
     */
    void initPlaylist(List<Play> plays) {
        mPlays = plays;
        // The first play starts highlighted without telling the host; an empty list highlights
        // nothing.
        mSelectedPlay = plays.isEmpty() ? null : plays.get(0);
        showRows(plays, null, 0, null);
        ((Callbacks) getActivity()).onInitialized(plays);
    }

    /**
     * Shows these rows, with a header when headerText is not empty.
     */
    protected void showRows(List<Play> rows, String headerText, int actionRes, View.OnClickListener action) {
        mRows = rows;
        // Example: null or "" hides the header and leaves the old button listener as it was; "Top
        // plays" shows it, with actionRes as the button text.
        boolean hasHeader = headerText != null && headerText.length() > 0;
        mHeaderView.setVisibility(hasHeader ? View.VISIBLE : View.GONE);
        if (hasHeader) {
            mHeaderTextView.setText(headerText);
            mHeaderActionView.setText(actionRes);
            mHeaderActionView.setOnClickListener(action);
        }
        // The empty view shows only when there are no rows.
        mEmptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Marks the row of the play on this page, as when the pager is swiped.
     */
    void selectPlay(int position) {
        // The position indexes mPlays, the pager's order; anything outside it is ignored.
        if (position >= 0 && position < mPlays.size()) {
            selectRow(mPlays.get(position));
        }
    }

    protected void selectRow(Play play) {
        mSelectedPlay = play;
        mAdapter.notifyDataSetChanged();
        // The row is found by equals in the rows on screen; a play not shown is still marked
        // selected, but nothing scrolls.
        int row = mRows.indexOf(play);
        if (row >= 0) {
            mListView.setSelection(row);
        }
    }

    private void onRowClicked(Play play) {
        if (mBulkSelectType != null) {
            // Toggle: remove succeeds for a ticked play and unticks it, otherwise it is added; in
            // bulk mode a click never reaches the host.
            if (!mCheckedPlays.remove(play)) {
                mCheckedPlays.add(play);
            }
            mAdapter.notifyDataSetChanged();
            return;
        }
        mSelectedPlay = play;
        mAdapter.notifyDataSetChanged();
        ((Callbacks) getActivity()).onPlayEventSelected(mPlays.indexOf(play), play.id, getEventId(play));
    }

    /**
     * The event of the row's play that a selection reports; -1 for none.
     */
    protected int getEventId(Play play) {
        return -1;
    }

    protected String getPlayTitle(Play play) {
        // Example: the third play in mPlays is titled with 3; a play missing from mPlays gets 0,
        // since indexOf gives -1.
        return getString(R.string.play_number, mPlays.indexOf(play) + 1);
    }

    /**
     * The custom tags that bulk tagging offers.
     */
    protected List<CustomTag> getCustomTags() {
        // chooseCustomTags treats this null like an empty list and answers with a toast.
        return null;
    }

    /**
     * Turns bulk mode on for the given action, or off with nothing saved.
     */
    public void bulkSelect(boolean enable, BulkSelectType type) {
        // With enable false the type is ignored; either way the ticks are cleared, so leaving bulk
        // mode drops them, and any type but CUSTOM_TAG gets the reel title.
        mBulkSelectType = enable ? type : null;
        mCheckedPlays.clear();
        mBulkBarView.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (enable) {
            mBulkTitleView.setText(type == BulkSelectType.CUSTOM_TAG ? R.string.bulk_tag_title : R.string.bulk_add_to_reel_title);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Leaves bulk mode; returns whether there was one to leave.
     */
    public boolean onBackPressed() {
        if (mBulkSelectType != null) {
            bulkSelect(false, null);
            return true;
        }
        return false;
    }

    private void saveBulkSelection() {
        // Ids in playlist order
        List<Integer> playIds = new ArrayList<>();
        // Walking mPlays rather than the set gives that order and leaves out ticked plays that are
        // not in mPlays.
        for (Play play : mPlays) {
            if (mCheckedPlays.contains(play)) {
                playIds.add(play.id);
            }
        }
        // With nothing ticked it only warns and stays in bulk mode.
        if (playIds.isEmpty()) {
            KOIToastUtils.toast(getActivity(), R.string.bulk_no_play_checked);
        } else if (mBulkSelectType == BulkSelectType.ADD_TO_REELS) {
            chooseReel(playIds);
        } else {
            chooseCustomTags(playIds);
        }
    }

    private void chooseReel(final List<Integer> playIds) {
        // Newest updated first, the first 100 reels that are not deleted, scoped to the current
        // user's role ids.
        HashMap<String, String> options = new HashMap<>();
        options.put("sortOrder", "desc");
        options.put("sortBy", "updatedAt");
        options.put("start", "0");
        options.put("count", "100");
        options.put("isDeleted", "0");
        ReelsAPI.getReels(new APIPermissions().getRoleIds(), options).enqueue(new Callback<List<Reel>>() {
            @Override
            public void onResponse(Call<List<Reel>> call, Response<List<Reel>> response) {
                // Only reels the user may add plays to
                final List<Reel> reels = new ArrayList<>();
                for (Reel reel : response.body()) {
                    if (reel.hasPermissionsForOption(Permissioned.KOIPermissionOption.KOIPermissionOptionAddingPlaysToReel.optionValue, User.getCurrentUser())) {
                        reels.add(reel);
                    }
                }
                // The fragment may have left its activity while the call ran; then no toast or
                // dialog is shown.
                if (!isAdded()) {
                    return;
                }
                if (reels.isEmpty()) {
                    KOIToastUtils.toast(getActivity(), R.string.bulk_no_reels);
                    return;
                }
                String[] names = new String[reels.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = reels.get(i).name;
                }
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.bulk_choose_reel)
                        .items(names)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // which indexes names and reels alike, both in the filtered order.
                                addToReel(reels.get(which), playIds);
                            }
                        })
                        .negativeText(R.string.action_cancel)
                        .show();
            }

            @Override
            public void onFailure(Call<List<Reel>> call, Throwable t) {
                t.printStackTrace();
                KOIToastUtils.toast(getActivity(), R.string.unknown_error);
            }
        });
    }

    private void addToReel(final Reel reel, List<Integer> playIds) {
        // The reel stores play ids as strings; an id already there is skipped and new ones go at
        // the end, e.g. ["5"] plus 5 and 7 gives ["5", "7"].
        if (reel.plays == null) {
            reel.plays = new ArrayList<>();
        }
        for (Integer playId : playIds) {
            if (!reel.plays.contains(String.valueOf(playId))) {
                reel.plays.add(String.valueOf(playId));
            }
        }
        // The whole reel is sent, with its merged play list.
        ReelsAPI.put(reel).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The event carries the reel id and every play id as an integer, and is posted on
                // the shared bus even when the fragment is no longer attached.
                List<Integer> plays = new ArrayList<>();
                for (String playId : reel.plays) {
                    plays.add(Integer.valueOf(playId));
                }
                new BusProvider().get().post(new ReelListUpdateEvent(reel.id, plays));
                if (isAdded()) {
                    KOIToastUtils.toast(getActivity(), getString(R.string.bulk_added_to_reel, reel.name));
                    bulkSelect(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                KOIToastUtils.toast(getActivity(), R.string.unknown_error);
            }
        });
    }

    private void chooseCustomTags(final List<Integer> playIds) {
        final List<CustomTag> tags = getCustomTags();
        if (tags == null || tags.isEmpty()) {
            KOIToastUtils.toast(getActivity(), R.string.bulk_no_custom_tags);
            return;
        }
        String[] names = new String[tags.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = tags.get(i).name;
        }
        // The choice is read when Done is pressed
        new MaterialDialog.Builder(getActivity())
                .title(R.string.bulk_choose_tags)
                .items(names)
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // which holds indexes into names, and so into tags; confirming with
                        // nothing ticked warns and keeps bulk mode.
                        List<Integer> tagIds = new ArrayList<>();
                        for (Integer i : which) {
                            tagIds.add(tags.get(i).id);
                        }
                        if (tagIds.isEmpty()) {
                            KOIToastUtils.toast(getActivity(), R.string.bulk_no_tag_chosen);
                        } else {
                            saveCustomTags(playIds, tagIds);
                        }
                        return true;
                    }
                })
                .positiveText(R.string.action_done)
                .negativeText(R.string.action_cancel)
                .show();
    }

    private void saveCustomTags(List<Integer> playIds, List<Integer> tagIds) {
        // Every chosen tag is added to every ticked play in one call; on a reply the fragment
        // leaves bulk mode if it is still attached.
        PlaysAPI.addCustomTags(playIds, tagIds).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (isAdded()) {
                    KOIToastUtils.toast(getActivity(), R.string.bulk_tags_saved);
                    bulkSelect(false, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                KOIToastUtils.toast(getActivity(), R.string.unknown_error);
            }
        });
    }

    private class PlayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The adapter reads mRows, so notifyDataSetChanged after each change to rows, ticks or
            // selection redraws it.
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id; the position serves.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old state, so each field below is set on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.r_play, parent, false);
            }
            Play play = mRows.get(position);
            CheckBox check = findById(convertView, R.id.play_check);
            // The box shows only in bulk mode, ticked from mCheckedPlays.
            check.setVisibility(mBulkSelectType != null ? View.VISIBLE : View.GONE);
            check.setChecked(mCheckedPlays.contains(play));
            TextView title = findById(convertView, R.id.play_title);
            title.setText(getPlayTitle(play));
            // Only the selected play itself is highlighted, and only outside bulk mode; 0 clears a
            // recycled row's old highlight.
            convertView.setBackgroundColor(play == mSelectedPlay && mBulkSelectType == null
                    ? KOIResourceUtils.getColor(R.color.light_gray) : 0);
            return convertView;
        }
    }
}
