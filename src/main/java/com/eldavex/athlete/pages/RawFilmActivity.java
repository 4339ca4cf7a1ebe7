/*
 * Plays a game's full video with ClipPlayer. The game comes from the server when a positive game
 * id is passed, otherwise from the stored "selected_game" preference; either way playFilm builds
 * the player, and a game without a playable URL ends the screen with a toast. onPause pauses and
 * onDestroy releases the clip.
 */
package com.eldavex.athlete.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.eldavex.athlete.R;
import com.eldavex.network.apis.GamesAPI;
import com.eldavex.network.models.Game;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIToastUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Plays a game's whole film. The game is loaded by id, or taken from "selected_game".
 */
public class RawFilmActivity extends AbsBaseActivity {
    private static final String EXTRA_GAME_ID = "game_id";

    /**
     * Null until playFilm runs, hence the checks in onPause and onDestroy.
     */
    private ClipPlayer mClip;

    public static void callMe(Context context, Integer gameId) {
        Intent intent = new Intent(context, RawFilmActivity.class);
        intent.putExtra(EXTRA_GAME_ID, gameId);
        context.startActivity(intent);
    }

    public static void callMe(Context context) {
        context.startActivity(new Intent(context, RawFilmActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_raw_film);
        getActionBarToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.raw_film);

        // Without the extra the id is -1, so the stored game is used.
        int gameId = getIntent().getIntExtra(EXTRA_GAME_ID, -1);
        if (gameId > 0) {
            GamesAPI.query(gameId).enqueue(new Callback<Game>() {
                @Override
                public void onResponse(Call<Game> call, Response<Game> response) {
                    // A response without a body passes null, which ends in the video_unavailable
                    // toast.
                    playFilm(response.body());
                }

                @Override
                public void onFailure(Call<Game> call, Throwable t) {
                    t.printStackTrace();
                    KOIToastUtils.toast(RawFilmActivity.this, R.string.game_not_found);
                    finish();
                }
            });
        } else {
            playFilm(KOIPreference.get("selected_game", Game.class));
        }
    }

    private void playFilm(Game game) {
        // The server reply may arrive after the user has left the screen.
        if (isFinishing()) {
            return;
        }
        // The whole content view is passed so ClipPlayer finds its views in the a_raw_film layout.
        mClip = new ClipPlayer(findViewById(android.R.id.content), game == null ? null : game.videoUrl);
        if (!mClip.play()) {
            KOIToastUtils.toast(this, R.string.video_unavailable);
            finish();
            return;
        }
        // The button is wired only once play() has succeeded.
        findViewById(R.id.video_play_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClip.toggle();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pause() also clears the requested play, so a clip still preparing does not start in the
        // background.
        if (mClip != null) {
            mClip.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mClip != null) {
            mClip.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void logScreen() {
    }
}
