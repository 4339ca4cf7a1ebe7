package com.eldavex.managers;

import android.app.Activity;

import com.eldavex.athlete.R;
import com.eldavex.network.apis.SharesAPI;
import com.eldavex.network.models.Reel;
import com.eldavex.network.models.Shares;
import com.eldavex.utils.KOIToastUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Loads a reel's shares and opens the sharing dialog through the listener. The dialog's team
 * action reaches the listener's TeamSharingListener side (EldavexSharingFragment).
 */
public class SharingManager {

    public interface EldavexSharingListener {
        void openEldavexSharing(Shares shares, boolean isBreakdownShared);
    }

    public interface TeamSharingListener {
        void openTeamSharing(Shares shares);
    }

    private final Activity mActivity;
    private EldavexSharingListener mListener;

    public SharingManager(Activity activity) {
        mActivity = activity;
    }

    /** One method for both interfaces, so a listener implementing both is no ambiguous call. */
    public void setSharingListener(EldavexSharingListener listener) {
        mListener = listener;
    }

    public void shareReelSecond(Reel reel) {
        SharesAPI.getReelShares(reel.id).enqueue(new Callback<Shares>() {
            @Override
            public void onResponse(Call<Shares> call, Response<Shares> response) {
                Shares shares = response.body();
                if (shares == null) {
                    KOIToastUtils.toast(mActivity, R.string.unknown_error);
                } else if (mListener != null && !mActivity.isFinishing()) {
                    // Reels carry no breakdown.
                    mListener.openEldavexSharing(shares, false);
                }
            }

            @Override
            public void onFailure(Call<Shares> call, Throwable t) {
                Timber.e(t, "Loading the reel's shares failed");
                KOIToastUtils.toast(mActivity, R.string.unknown_error);
            }
        });
    }
}
