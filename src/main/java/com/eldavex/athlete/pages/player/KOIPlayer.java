/*
 * Extends the platform MediaPlayer and registers itself as its own info, error, seek, video-size,
 * completion and buffering listener. Three of those events become state that callers can poll:
 * whether the stream can seek, the latest buffering percent, and whether playback has ended. The
 * other callbacks only log. Two nested abstract adapters supply empty or logging default bodies,
 * so a subclass overrides only the callbacks it needs.
 */
package com.eldavex.athlete.pages.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.animation.Animation;

import com.eldavex.utils.KOILogUtils;

import timber.log.Timber;

public class KOIPlayer extends MediaPlayer
        implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {
    public static final String TAG = KOILogUtils.makeLogTag(KOIPlayer.class);

    /**
     * Starts true and is only ever cleared, by MEDIA_INFO_NOT_SEEKABLE in onInfo; nothing in this
     * class sets it back.
     */
    private boolean seekable = true;
    private int bufferPercentage;
    /**
     * Set by onCompletion and never reset in this class.
     */
    private boolean complete = false;

    public KOIPlayer() {

        // MediaPlayer keeps one listener of each kind, so a caller that later sets its own
        // replaces this one, and the matching field stops updating.
        setOnInfoListener(this);
        setOnErrorListener(this);
        setOnSeekCompleteListener(this);
        setOnVideoSizeChangedListener(this);
        setOnBufferingUpdateListener(this);
        setOnCompletionListener(this);
    }

    public boolean isSeekable() {
        return seekable;
    }

    @Override
    public void start () throws IllegalStateException {

        // The platform call runs first, so an IllegalStateException from a wrong state propagates
        // before anything is logged.
        super.start();
        KOILogUtils.LOGV(TAG, "Player Started");
    }

    @Override
    public void pause () throws IllegalStateException {

        super.pause();
        KOILogUtils.LOGV(TAG, "Player Paused");
    }

    @Override
    // Informational messages from player
    public boolean onInfo(MediaPlayer mp, int whatInfo, int extra) {

        switch (whatInfo) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                KOILogUtils.LOGV(TAG, "MediaInfo, Media Info Bad Interleaving " + extra);
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                // This is the only info code that changes state; buffering start and any other
                // unlisted code fall to the default branch and only log.
                seekable = false;
                KOILogUtils.LOGV(TAG, "MediaInfo, Media Info Not Seekable " + extra);
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                KOILogUtils.LOGV(TAG, "MediaInfo, Media Info Unknown " + extra);
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                KOILogUtils.LOGV(TAG, "MediaInfo, Media Info Video Track Lagging " + extra);
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                KOILogUtils.LOGV(TAG, "MediaInfo, Media Info Metadata Update " + extra);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Timber.w("MediaInfo, Media Info Buffer End");
                break;
            default:
                KOILogUtils.LOGV(TAG, "MediaInfo, Media Info " + extra);
                break;
        }

        return false;
    }

    @Override
    // Error messages from player
    public boolean onError(MediaPlayer mp, int whatError, int extra) {

        switch (whatError) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                KOILogUtils.LOGV(TAG, "Media Error, Server Died " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                KOILogUtils.LOGV(TAG, "Media Error, Error Unknown " + extra);
                break;
            default:
                KOILogUtils.LOGV(TAG, "Media Error, Error Unknown " + extra);
                break;
        }

        // Returning false means the error is not handled, so MediaPlayer then calls onCompletion,
        // which sets complete; isComplete can therefore read true after an error as well as at the
        // real end.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        KOILogUtils.LOGV(TAG, "onCompletion Called");
        complete = true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width,
                                   int height) {
        KOILogUtils.LOGV(TAG, "onVideoSizeChanged Called");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        KOILogUtils.LOGV(TAG, "onSeekComplete Called");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Timber.w("onBufferingUpdate " + percent + "%");
        // Only the latest percent is kept; it reads 0 until the first update.
        this.bufferPercentage = percent;
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * The empty bodies let a subclass override only the animation callbacks it uses.
     */
    public static abstract class AnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Each callback only logs; a subclass overrides the ones that must attach the display or
     * release the player.
     */
    public static abstract class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            KOILogUtils.LOGV(TAG, "surfaceCreated Called");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {

            KOILogUtils.LOGV(TAG, "surfaceChanged Called");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            KOILogUtils.LOGV(TAG, "surfaceDestroyed Called");
        }
    }

}// END public class KOIPlayer
