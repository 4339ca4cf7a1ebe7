/*
 * Shows one reel as a pager of its plays, in the order the reel lists them, with the reel's name
 * as title. The reel arrives through KOIPreference under "selected_reel": callMe stores it there,
 * and loadData reads it back into mReel. loadData then fetches the plays by id through PlaysAPI
 * and reorders them before calling initPlaylist on the play fragment. The list id, the drawings
 * and both drawing permissions are read from mReel, so they depend on loadData having set it.
 */
package com.eldavex.athlete.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eldavex.athlete.R;
import com.eldavex.network.apis.PlaysAPI;
import com.eldavex.network.models.Play;
import com.eldavex.network.models.Reel;
import com.eldavex.network.models.Telestration;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIResourceUtils;
import com.eldavex.utils.KOIToastUtils;
import com.eldavex.utils.internal.Permissioned;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A reel's plays in the reel's order, one video page each, with the reel's name as title. The reel
 * is handed over under "selected_reel", where ReelVideoFragment reads it.
 */
public class ReelActivity extends AbsBasePlayActivity {

    /**
     * Null until loadData reads the reel back from the preference store.
     */
    private Reel mReel;

    public static void callMe(Context context, Reel reel) {
        // The reel travels through the preference store rather than as an Intent extra, and
        // loadData reads it back under the same key.
        KOIPreference.put("selected_reel", reel);
        context.startActivity(new Intent(context, ReelActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pager height is 0.5625 of the first entry of getScreenSize(). For example, 1080
        // gives 607.5, which the int cast cuts to 607.
        super.onCreate(savedInstanceState);
        // 16:9 video
        mPagerView.getLayoutParams().height = (int) (0.5625 * KOIResourceUtils.getScreenSize()[0]);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.a_reel;
    }

    @Override
    protected ListIdType getListIdType() {
        return ListIdType.REEL;
    }

    @Override
    protected int getListId() {
        return mReel.id;
    }

    @Override
    protected void logScreen() {
    }

    @Override
    protected void loadData() {
        // If nothing is stored, the screen shows an error toast and closes, and it returns before
        // setting a title or sending any request.
        mReel = KOIPreference.get("selected_reel", Reel.class);
        if (mReel == null) {
            KOIToastUtils.toast(this, R.string.unknown_error);
            finish();
            return;
        }
        getSupportActionBar().setTitle(mReel.name);
        // A reel with a null or empty play list gets an empty playlist and makes no network call.
        if (mReel.plays == null || mReel.plays.isEmpty()) {
            mAbsBasePlayFragment.initPlaylist(new ArrayList<Play>());
            return;
        }
        PlaysAPI.query(mReel.plays).enqueue(new Callback<List<Play>>() {
            @Override
            public void onResponse(Call<List<Play>> call, Response<List<Play>> response) {
                // The response need not follow the reel's order, so plays are keyed by their id as
                // a String, matching the string ids in mReel.plays. For example, a reel listing
                // "7","3" with a response of [3, 7] yields [7, 3]. Ids the response lacks are
                // skipped, and an id listed twice adds the same play twice.
                Map<String, Play> playMap = new HashMap<>();
                for (Play play : response.body()) {
                    playMap.put(String.valueOf(play.id), play);
                }
                List<Play> plays = new ArrayList<>();
                for (String playId : mReel.plays) {
                    if (playMap.containsKey(playId)) {
                        plays.add(playMap.get(playId));
                    }
                }
                mAbsBasePlayFragment.initPlaylist(plays);
            }

            @Override
            public void onFailure(Call<List<Play>> call, Throwable t) {
                t.printStackTrace();
                // A failed query ends the screen with an error toast instead of showing an empty
                // pager.
                KOIToastUtils.toast(ReelActivity.this, R.string.unknown_error);
                finish();
            }
        });
    }

    @Override
    protected List<Telestration> getTelestrations() {
        return mReel.telestrations;
    }

    @Override
    protected boolean isTelestrationViewable() {
        // Both permission checks ask the reel about the current user, each with its own option
        // value.
        return mReel.hasPermissionsForOption(Permissioned.KOIPermissionOption.KOIPermissionOptionViewingTelestrations.optionValue, User.getCurrentUser());
    }

    @Override
    protected boolean isTelestrationEditable() {
        return mReel.hasPermissionsForOption(Permissioned.KOIPermissionOption.KOIPermissionOptionEditingTelestrations.optionValue, User.getCurrentUser());
    }
}
