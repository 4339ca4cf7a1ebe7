/*
 * A dialog listing a game's shares, one text row each, with the name shared with, whether it is a
 * person or a team, and whether the breakdown and the drawings are shared. setShares and
 * setGameRelation must be called before the view is built, and either may be left unset. The title
 * depends on the boolean argument EXTRA_BREAKDOWN_SHARED, and the subtitle names the game's teams
 * only when a game relation was given.
 */
package com.eldavex.athlete.pages;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.eldavex.athlete.R;
import com.eldavex.network.models.V3GameRelation;
import com.eldavex.network.models.V3Share;

import java.util.ArrayList;
import java.util.List;

/** A game's shares: with a person or a team, and whether its breakdown and drawings are shared. */
public class V3EldavexSharingFragment extends DialogFragment {

    /**
     * Argument key. A missing argument or bundle reads as false, which gives the raw film title.
     */
    public static final String EXTRA_BREAKDOWN_SHARED = "breakdown_shared";

    private List<V3Share> mShares;
    private V3GameRelation mGameRelation;

    public void setShares(List<V3Share> shares) {
        mShares = shares;
    }

    public void setGameRelation(V3GameRelation gameRelation) {
        mGameRelation = gameRelation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d_share_list, container, false);
        boolean breakdownShared = getArguments() != null && getArguments().getBoolean(EXTRA_BREAKDOWN_SHARED);
        ((TextView) ButterKnife.findById(view, R.id.share_title))
                .setText(breakdownShared ? R.string.share_breakdown_title : R.string.share_raw_film_title);
        // Without a game relation, the subtitle view is left as the layout has it.
        if (mGameRelation != null) {
            TextView subtitleView = ButterKnife.findById(view, R.id.share_subtitle);
            subtitleView.setText(getString(R.string.share_game_format,
                    mGameRelation.getTeamName(false), mGameRelation.getTeamName(true)));
            subtitleView.setVisibility(View.VISIBLE);
        }
        TextView emptyView = ButterKnife.findById(view, R.id.share_empty);
        emptyView.setText(R.string.share_not_shared_game);
        ListView listView = ButterKnife.findById(view, R.id.share_list);
        listView.setEmptyView(emptyView);

        List<String> rows = new ArrayList<>();
        // Null shares give no rows, so the empty view's "not shared" text shows.
        if (mShares != null) {
            for (V3Share share : mShares) {
                // A share with a user counts as a person even if it also has a team. A share with
                // neither gets an empty name and the team label.
                boolean person = share.sharedWithUser != null;
                String name = person ? share.sharedWithUser.getFullName(false)
                        : share.sharedWithTeam != null ? share.sharedWithTeam.name : "";
                // share_v3_row_format receives four values in this order: the name, the kind, the
                // breakdown state and the drawings state.
                rows.add(getString(R.string.share_v3_row_format, name,
                        getString(person ? R.string.share_row_person : R.string.share_row_team),
                        getString(share.isBreakdownShared ? R.string.share_state_shared : R.string.share_state_not_shared),
                        getString(share.isTelestrationsShared ? R.string.share_state_shared : R.string.share_state_not_shared)));
            }
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        return view;
    }
}
