/*
 * Builds the playlist rows of a game from the plays of a PlayManager, in one of three modes chosen
 * in refreshRows: shot chart mode when arena events are set, a server-side filter when a filter
 * description is set, otherwise all plays. Shot chart mode wins over a filter, so a filter set
 * meanwhile shows again once the shot chart is left. Back first goes to the base fragment, then
 * drops an active filter.
 */
package com.eldavex.athlete.pages;

import android.view.View;

import com.eldavex.athlete.R;
import com.eldavex.managers.PlayManager;
import com.eldavex.network.apis.PlaysAPI;
import com.eldavex.network.models.ArenaEvent;
import com.eldavex.network.models.BuildableFilter;
import com.eldavex.network.models.CustomTag;
import com.eldavex.network.models.Play;
import com.eldavex.utils.KOIToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The playlist of a game: every play, the plays a video filter selects (the server evaluates the
 * filter), or in shot chart mode the plays with visible shot events.
 */
public class FilmFragment extends AbsBasePlayFragment {

    /**
     * Implemented by the host activity; called from the reset on the shot chart playlist header.
     */
    public interface ShotChartFilterResetListener {
        void onShotChartFilterReset();
    }

    private PlayManager mPlayManager;
    private String mFilterDesc;
    /**
     * Play ids the last filter request returned; read only while mFilterDesc is set.
     */
    private List<Integer> mFilteredPlayIds;
    /**
     * Shot events per play id; non-null means shot chart mode.
     */
    private Map<Integer, Set<ArenaEvent>> mArenaEvents;
    private String mShotChartFilterText;

    public void preparePlaylist(PlayManager playManager) {
        mPlayManager = playManager;
        initPlaylist(playManager.getPlays());
    }

    @Override
    protected List<CustomTag> getCustomTags() {
        // Null until preparePlaylist has supplied the manager.
        return mPlayManager == null ? null : mPlayManager.getCustomTags();
    }

    /**
     * Lists only the plays the filter selects, under the description.
     */
    public void performVideoFiltering(final String filterDesc, BuildableFilter filter) {
        PlaysAPI.filter(filter).enqueue(new Callback<List<Integer>>() {
            @Override
            public void onResponse(Call<List<Integer>> call, Response<List<Integer>> response) {
                // A reply arriving after the fragment is detached is dropped, leaving the current
                // rows.
                if (!isAdded()) {
                    return;
                }
                mFilterDesc = filterDesc;
                // A missing body counts as no matches, so the description shows over an empty
                // list.
                mFilteredPlayIds = response.body() != null ? response.body() : new ArrayList<Integer>();
                refreshRows();
            }

            @Override
            public void onFailure(Call<List<Integer>> call, Throwable t) {
                t.printStackTrace();
                KOIToastUtils.toast(getActivity(), R.string.unknown_error);
            }
        });
    }

    /**
     * Shot chart mode lists the plays with visible shot events; null leaves it and marks the first
     * play, whose page the pager returns to.
     */
    public void updatePlaylist(Map<Integer, Set<ArenaEvent>> arenaEvents, String filterText) {
        mArenaEvents = arenaEvents;
        mShotChartFilterText = filterText;
        refreshRows();
        if (arenaEvents == null) {
            selectPlay(0);
        }
    }

    public void selectShotChartPlayEvent(int playId, int eventId) {
        // Selects the row of the first play with this id; nothing happens if none matches.
        for (Play play : mPlays) {
            if (play.id == playId) {
                selectRow(play);
                return;
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        if (super.onBackPressed()) {
            return true;
        }
        if (mFilterDesc != null) {
            mFilterDesc = null;
            refreshRows();
            return true;
        }
        return false;
    }

    private void refreshRows() {
        List<Play> rows = new ArrayList<>();
        // Keeps plays with a visible shot event; getEventId gives -1 otherwise, so an event id of
        // 0 still counts.
        if (mArenaEvents != null) {
            for (Play play : mPlays) {
                if (getEventId(play) >= 0) {
                    rows.add(play);
                }
            }
            // The reset button hands over to the host activity, which must implement
            // ShotChartFilterResetListener or the cast fails.
            showRows(rows, mShotChartFilterText, R.string.action_reset, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ShotChartFilterResetListener) getActivity()).onShotChartFilterReset();
                }
            });
        } else if (mFilterDesc != null) {
            for (Play play : mPlays) {
                if (mFilteredPlayIds.contains(play.id)) {
                    rows.add(play);
                }
            }
            // The all-plays button clears the description but keeps mFilteredPlayIds, which goes
            // unread until a new filter replaces it.
            showRows(rows, mFilterDesc, R.string.all_plays, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFilterDesc = null;
                    refreshRows();
                }
            });
        } else {
            showRows(mPlays, null, 0, null);
        }
    }

    /**
     * In shot chart mode, the first visible shot event of the play; otherwise -1.
     */
    @Override
    protected int getEventId(Play play) {
        ArenaEvent event = getShotEvent(play);
        return event == null ? -1 : event.eventId;
    }

    @Override
    protected String getPlayTitle(Play play) {
        ArenaEvent event = getShotEvent(play);
        // Falls back to the base title when there is no shot event or it has no description.
        return event == null || event.description == null ? super.getPlayTitle(play) : event.description;
    }

    private ArenaEvent getShotEvent(Play play) {
        // Outside shot chart mode, or for a play without events, there is no shot event.
        Set<ArenaEvent> events = mArenaEvents == null ? null : mArenaEvents.get(play.id);
        ArenaEvent first = null;
        if (events != null) {
            for (ArenaEvent event : events) {
                // Picks the visible event with the smallest id, e.g. visible 7 and 5 with hidden 3
                // gives 5.
                if (event.isVisible && (first == null || event.eventId < first.eventId)) {
                    first = event;
                }
            }
        }
        return first;
    }
}
