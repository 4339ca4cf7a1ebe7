/*
 * Dialog listing who a reel is shared with and adding an e-mail share through SharesAPI. setShares
 * must run before the view is created, since showShares reads mShares at once; each reply with a
 * body replaces mShares and redraws the list. The team button closes the dialog and passes the
 * shares to the first fragment in the same manager that implements
 * SharingManager.TeamSharingListener.
 */
package com.eldavex.athlete.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.eldavex.athlete.R;
import com.eldavex.managers.SharingManager;
import com.eldavex.network.apis.SharesAPI;
import com.eldavex.network.models.Role;
import com.eldavex.network.models.Share;
import com.eldavex.network.models.Shares;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOINetworkThrowable;
import com.eldavex.utils.KOIToastUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Who a reel is shared with: shares it with one more person by e-mail, or hands over to team
 * sharing (the TeamSharingListener among the host's fragments).
 */
public class EldavexSharingFragment extends DialogFragment {

    /**
     * Boolean argument; when true the dialog shows share_breakdown_note.
     */
    public static final String EXTRA_BREAKDOWN_SHARED = "breakdown_shared";

    private Shares mShares;
    private ArrayAdapter<String> mAdapter;
    private EditText mEmailView;

    public void setShares(Shares shares) {
        mShares = shares;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d_share_eldavex, container, false);
        if (getArguments() != null && getArguments().getBoolean(EXTRA_BREAKDOWN_SHARED)) {
            ButterKnife.findById(view, R.id.share_breakdown_note).setVisibility(View.VISIBLE);
        }
        ListView listView = ButterKnife.findById(view, R.id.share_list);
        // share_empty shows instead of the list while the adapter holds no entries.
        listView.setEmptyView(ButterKnife.findById(view, R.id.share_empty));
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        showShares();

        mEmailView = ButterKnife.findById(view, R.id.share_email);
        ButterKnife.findById(view, R.id.share_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so input of only spaces counts as empty in shareByEmail.
                shareByEmail(mEmailView.getText().toString().trim());
            }
        });
        ButterKnife.findById(view, R.id.share_team).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager is read before dismiss() removes this dialog; if no fragment
                // implements the listener, the tap only closes the dialog.
                FragmentManager fm = getFragmentManager();
                dismiss();
                for (Fragment fragment : fm.getFragments()) {
                    if (fragment instanceof SharingManager.TeamSharingListener) {
                        ((SharingManager.TeamSharingListener) fragment).openTeamSharing(mShares);
                        break;
                    }
                }
            }
        });
        return view;
    }

    private void showShares() {
        mAdapter.clear();
        // A Shares without a list leaves the adapter empty rather than failing.
        if (mShares.shares == null) {
            return;
        }
        for (Share share : mShares.shares) {
            // Team shares show the formatted team name, all others the e-mail.
            mAdapter.add(share.teamId != null ? getString(R.string.share_team_format, teamName(share.teamId)) : share.email);
        }
    }

    /** The name of one of the user's teams; other teams by id. */
    private String teamName(Integer teamId) {
        User user = User.getCurrentUser();
        if (user != null && user.roles != null) {
            for (Role role : user.roles) {
                // teamId is non-null here because showShares only calls this for team shares.
                if (role.team != null && teamId.equals(role.team.id)) {
                    return role.team.name;
                }
            }
        }
        // Falls back to the id when there is no signed-in user, no roles, or no matching team.
        return getString(R.string.share_team_id_format, teamId);
    }

    private void shareByEmail(final String email) {
        if (TextUtils.isEmpty(email)) {
            KOIToastUtils.toast(getActivity(), R.string.share_email_empty);
            return;
        }
        // The application context outlives the dialog, so the toasts in the callbacks still work
        // after it has been dismissed.
        final Context context = getActivity().getApplicationContext();
        SharesAPI.shareReelWithEmail(mShares.reelId, email).enqueue(new Callback<Shares>() {
            @Override
            public void onResponse(Call<Shares> call, Response<Shares> response) {
                // Shown for every response received, before the body is checked.
                KOIToastUtils.toast(context, context.getString(R.string.share_done, email));
                // The new shares are applied only if a body came back and the fragment is still
                // attached, since showShares needs the adapter and string resources.
                if (response.body() != null && isAdded()) {
                    mShares = response.body();
                    mEmailView.setText(null);
                    showShares();
                }
            }

            @Override
            public void onFailure(Call<Shares> call, Throwable t) {
                Timber.e(t, "Sharing the reel failed");
                // A 404 wrapped in KOINetworkThrowable means the e-mail is not known; any other
                // failure gets the generic error.
                boolean unknown = t instanceof KOINetworkThrowable && ((KOINetworkThrowable) t).getCode() == 404;
                KOIToastUtils.toast(context, unknown ? R.string.share_email_unknown : R.string.unknown_error);
            }
        });
    }
}
