/*
 * A dialog listing the current user's teams, taken from the user's roles, so a reel can be shared
 * with one of them. setShares must be called before the view is built, because the shared-team
 * marks and the share request both read mShares. The team names and mTeams are filled in the same
 * order, so a tapped row's position picks its team. A tap sends SharesAPI.shareReelWithTeam and
 * closes the dialog without waiting, and the result comes back only as a toast.
 */
package com.eldavex.athlete.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.eldavex.athlete.R;
import com.eldavex.network.apis.SharesAPI;
import com.eldavex.network.models.Role;
import com.eldavex.network.models.Share;
import com.eldavex.network.models.Shares;
import com.eldavex.network.models.Team;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOIToastUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/** Shares a reel with one of the current user's teams; teams it is shared with are marked. */
public class TeamSharingFragment extends DialogFragment {

    private Shares mShares;
    /**
     * Parallel to the adapter's name list. Row n of the list view is mTeams.get(n).
     */
    private final List<Team> mTeams = new ArrayList<>();

    public void setShares(Shares shares) {
        mShares = shares;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d_share_list, container, false);
        ((TextView) ButterKnife.findById(view, R.id.share_title)).setText(R.string.share_team_title);
        TextView emptyView = ButterKnife.findById(view, R.id.share_empty);
        emptyView.setText(R.string.share_no_teams);
        ListView listView = ButterKnife.findById(view, R.id.share_list);
        listView.setEmptyView(emptyView);

        // Each of the user's teams once, in the order of the roles
        List<String> names = new ArrayList<>();
        User user = User.getCurrentUser();
        // With no user or no roles, the list stays empty and the empty view's "no teams" text
        // shows.
        if (user != null && user.roles != null) {
            for (Role role : user.roles) {
                // A team reached through several roles is listed once. For example, roles on teams
                // 5, 8 and 5 give the rows 5 and 8.
                if (role.team != null && !isListed(role.team.id)) {
                    mTeams.add(role.team);
                    // Teams already shared are shown through the share_team_shared_format string,
                    // and other teams by their plain name.
                    names.add(isShared(role.team.id)
                            ? getString(R.string.share_team_shared_format, role.team.name) : role.team.name);
                }
            }
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                shareWithTeam(mTeams.get(position));
            }
        });
        return view;
    }

    /**
     * A linear scan of the teams added so far, comparing Integer ids with equals rather than ==.
     */
    private boolean isListed(Integer teamId) {
        for (Team team : mTeams) {
            if (team.id.equals(teamId)) {
                return true;
            }
        }
        return false;
    }

    private boolean isShared(Integer teamId) {
        // A null shares list counts as shared with no team.
        if (mShares.shares != null) {
            for (Share share : mShares.shares) {
                if (teamId.equals(share.teamId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void shareWithTeam(final Team team) {
        // The application context is kept because dismiss runs right after enqueue, and the
        // callback may arrive once the dialog is gone.
        final Context context = getActivity().getApplicationContext();
        SharesAPI.shareReelWithTeam(mShares.reelId, team.id).enqueue(new Callback<Shares>() {
            @Override
            public void onResponse(Call<Shares> call, Response<Shares> response) {
                // Any response, whatever its status, produces the toast naming the team.
                KOIToastUtils.toast(context, context.getString(R.string.share_done, team.name));
            }

            @Override
            public void onFailure(Call<Shares> call, Throwable t) {
                Timber.e(t, "Sharing the reel with a team failed");
                KOIToastUtils.toast(context, R.string.unknown_error);
            }
        });
        // The dialog closes as soon as the request is queued.
        dismiss();
    }
}
