/*
 * Plays a single clip from a URL through a KOIPlayer, creating the player lazily on the first
 * play() and releasing it in stop(). Two flags carry the state: mPrepared says the asynchronous
 * prepare has finished, and mWantsToPlay records the requested state, which onPrepared honours and
 * the play/pause icon mirrors. The surface callbacks attach or detach the display, so the player
 * and the surface may appear in either order.
 */
package com.eldavex.athlete.pages;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import com.eldavex.athlete.R;
import com.eldavex.athlete.pages.player.KOIPlayer;

import timber.log.Timber;

import static butterknife.ButterKnife.findById;

/**
 * Plays one clip with KOIPlayer on the view's video_surface. video_loading shows while the clip
 * prepares, and video_play_pause shows play or pause.
 */
class ClipPlayer extends KOIPlayer.SurfaceCallback
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private final String mUrl;
    private final ImageButton mPlayPauseView;
    private final View mLoadingView;
    /**
     * Current surface, or null while none exists; a player created later is attached to it in
     * play().
     */
    private SurfaceHolder mHolder;
    private KOIPlayer mPlayer;
    /**
     * True only between onPrepared and stop(); while true mPlayer is non-null, which isPlaying()
     * and getPosition() rely on.
     */
    private boolean mPrepared;
    /**
     * What the user asked for, not what the player is doing: if set before preparation ends, it
     * makes onPrepared start playback.
     */
    private boolean mWantsToPlay;

    ClipPlayer(View view, String url) {
        mUrl = url;
        mPlayPauseView = findById(view, R.id.video_play_pause);
        mLoadingView = findById(view, R.id.video_loading);
        ((SurfaceView) findById(view, R.id.video_surface)).getHolder().addCallback(this);
    }

    /**
     * Starts, resumes or restarts the clip; false when there is no clip that can be played.
     */
    boolean play() {
        if (mPlayer == null) {
            if (TextUtils.isEmpty(mUrl)) {
                return false;
            }
            mPlayer = new KOIPlayer();
            try {
                mPlayer.setDataSource(mUrl);
            } catch (Exception e) {
                Timber.w(e, "Video not playable: %s", mUrl);
                // Releases the half-built player so the next play() tries again from scratch.
                stop();
                return false;
            }
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            // If the surface is not created yet, surfaceCreated attaches it later.
            if (mHolder != null) {
                mPlayer.setDisplay(mHolder);
            }
            mLoadingView.setVisibility(View.VISIBLE);
            mPlayer.prepareAsync();
        } else if (mPrepared) {
            // Resumes after pause, or replays after completion; while the clip is still preparing
            // nothing is called here and onPrepared starts playback instead.
            mPlayer.start();
        }
        mWantsToPlay = true;
        updatePlayPause();
        return true;
    }

    void pause() {
        mWantsToPlay = false;
        if (isPlaying()) {
            mPlayer.pause();
        }
        updatePlayPause();
    }

    void toggle() {
        // Decides by the requested state, so a tap while the clip is loading cancels the pending
        // start.
        if (mWantsToPlay) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Releases the player; play() starts the clip again from its beginning.
     */
    void stop() {
        mWantsToPlay = false;
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mLoadingView.setVisibility(View.GONE);
        updatePlayPause();
    }

    boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    /**
     * Playback position in seconds.
     */
    double getPosition() {
        // Milliseconds to seconds, e.g. 2500 ms gives 2.5; 0 before preparation.
        return mPrepared ? mPlayer.getCurrentPosition() / 1000.0 : 0;
    }

    private void updatePlayPause() {
        mPlayPauseView.setImageResource(mWantsToPlay ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        mLoadingView.setVisibility(View.GONE);
        if (mWantsToPlay) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // KOIPlayer keeps its own record of completion
        mPlayer.onCompletion(mp);
        // mPrepared stays true, so the next play() calls start() on the same player.
        mWantsToPlay = false;
        updatePlayPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        mHolder = holder;
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Cleared so a player created afterwards is not given the destroyed holder.
        mHolder = null;
        if (mPlayer != null) {
            mPlayer.setDisplay(null);
        }
    }
}
