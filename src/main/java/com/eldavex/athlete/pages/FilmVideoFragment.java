/*
 * Saves a telestration drawn on a play of the cached selected game. It edits the game's
 * telestration list and sends the whole game to the games API behind a progress dialog. On success
 * it rewrites the cache, updates the view and posts FilmListUpdateEvent, the event
 * FilmListActivity's handler answers by refreshing its list.
 */
package com.eldavex.athlete.pages;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldavex.athlete.R;
import com.eldavex.network.apis.GamesAPI;
import com.eldavex.network.models.Game;
import com.eldavex.network.models.Glyph;
import com.eldavex.network.models.Telestration;
import com.eldavex.utils.KOINetworkThrowable;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIResourceUtils;
import com.eldavex.utils.KOIToastUtils;
import com.eldavex.utils.events.FilmListUpdateEvent;
import com.eldavex.utils.internal.BusProvider;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FilmVideoFragment extends VideoFragment {

    @Override
    protected void updateTelestrationObject(double pos, final List<Glyph> glyphs) {
        // The game comes from the cache that the film screens read, not from the server.
        final Game game = KOIPreference.get("selected_game", Game.class);

        final MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                .title(R.string.telestration_saving)
                .content(R.string.telestration_please_wait)
                .progress(true, 0)
                .progressIndeterminateStyle(false)
                .show();

        // Replaces an earlier drawing at the same moment: one matching this game id and play id,
        // with a time within 0.001 of pos, is removed first. For example, a time of 12.3452
        // against a pos of 12.3456 is replaced. Breaking right after the remove stops the for-each
        // iterator before it steps over the changed list, so at most one match is removed.
        for (Telestration t: game.playTelestrations) {
            if (t.gameId != null &&
                    t.gameId.equals(game.id) &&
                    t.playId != null &&
                    t.playId.equals(mPlayId) &&
                    Math.abs(t.time - pos) < 0.001) {
                game.playTelestrations.remove(t);
                break;
            }
        }
        // The new entry has no id of its own; it is keyed by game, play and time.
        game.playTelestrations.add(new Telestration(game.id, pos, mPlayId, null, glyphs));
        // The list is changed before the request. The cached copy in preferences is rewritten only
        // when the save succeeds.
        GamesAPI.update(game).enqueue(new Callback<Game>() {
            @Override
            public void onResponse(Call<Game> call, Response<Game> response) {
                // An error status is a failed save: the cached game stays as it was.
                if (!response.isSuccessful()) {
                    onFailure(call, new KOINetworkThrowable(response.code(), response.message()));
                    return;
                }
                KOIPreference.put("selected_game", game);
                updateViewAfterSaving(glyphs, dialog);
                new BusProvider().get().post(new FilmListUpdateEvent());
            }

            @Override
            public void onFailure(Call<Game> call, Throwable t) {
                t.printStackTrace();
                // Runs for transport failures and for error statuses passed here from onResponse,
                // so the progress dialog closes on every failed save.
                dialog.dismiss();
                KOIToastUtils.toast(getActivity(), KOIResourceUtils.getString(R.string.error_failed_to_save_telestration));
            }
        });
    }
}
