/*
 * Saves a drawing (glyphs) made at a given time of a play back to the selected reel. It swaps any
 * matching telestration for a new one, sends the whole reel with ReelsAPI.put, and while that runs
 * shows an indeterminate progress dialog. Only a successful save rewrites the cached reel,
 * refreshes the view and tells the reel list to update.
 */
package com.eldavex.athlete.pages;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldavex.athlete.R;
import com.eldavex.network.apis.ReelsAPI;
import com.eldavex.network.models.Glyph;
import com.eldavex.network.models.Reel;
import com.eldavex.network.models.Telestration;
import com.eldavex.utils.KOINetworkThrowable;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIResourceUtils;
import com.eldavex.utils.KOIToastUtils;
import com.eldavex.utils.events.ReelListUpdateEvent;
import com.eldavex.utils.internal.BusProvider;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReelVideoFragment extends VideoFragment {
    @Override
    protected void updateTelestrationObject(double time, final List<Glyph> glyphs) {
        // The reel comes from the copy cached under "selected_reel", so edits start from that
        // copy.
        final Reel reel = KOIPreference.get("selected_reel", Reel.class);
        final MaterialDialog savingDialog = new MaterialDialog.Builder(mActivity)
                .title(R.string.telestration_saving)
                .content(R.string.telestration_please_wait)
                .progress(true, 0)
                .progressIndeterminateStyle(false)
                .show();
        // An existing telestration matches when reel id and play id are equal and times differ by
        // less than 0.001, e.g. 12.3405 and 12.3409. The loop breaks right after the removal,
        // because going on through the list after changing it would throw.
        for (Telestration t : reel.telestrations) {
            if (t.reelId != null && t.reelId.equals(reel.id)
                    && t.playId != null && t.playId.equals(mPlayId)
                    && Math.abs(t.time - time) < 0.001) {
                reel.telestrations.remove(t);
                break;
            }
        }

        // The id is null, so the new entry has no server id yet.
        reel.telestrations.add(
                new Telestration(null, time, mPlayId, reel.id, glyphs));
        // The in-memory reel is changed before the request. The cached copy is rewritten only once
        // the save succeeds.
        ReelsAPI.put(reel).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                // An error status is a failed save: the cached reel stays as it was.
                if (!response.isSuccessful()) {
                    // Sends error statuses down the failure path, so the dialog closes and the
                    // same error toast shows.
                    onFailure(call, new KOINetworkThrowable(response.code(), response.message()));
                    return;
                }
                KOIPreference.put("selected_reel", reel);
                updateViewAfterSaving(glyphs, savingDialog);

                // notify reel list to update timestamp in reel list fragment
                new BusProvider().get().post(new ReelListUpdateEvent());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                // The dialog is closed before the toast on every failure, so the screen is not
                // left blocked.
                savingDialog.dismiss();
                KOIToastUtils.toast(getActivity(), KOIResourceUtils.getString(R.string.error_failed_to_save_telestration));
            }
        });
    }
}
