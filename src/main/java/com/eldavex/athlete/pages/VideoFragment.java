/*
 * One pager page that plays a single play's clip and overlays the drawings (telestrations) saved
 * for that play. newInstance picks ReelVideoFragment for reels and FilmVideoFragment otherwise,
 * and onCreate keeps only this play's drawings, and only when the activity allows viewing them.
 * While the page is resumed, a 200 ms tick compares the playback position with the drawing times,
 * then pauses and shows the first drawing newly passed. Draw mode pauses the clip, records the
 * position, and lets TelestrationView collect freehand strokes. Save passes a copy of the strokes
 * to the subclass's updateTelestrationObject, which is expected to finish through
 * updateViewAfterSaving.
 */
package com.eldavex.athlete.pages;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldavex.athlete.R;
import com.eldavex.network.models.Glyph;
import com.eldavex.network.models.Play;
import com.eldavex.network.models.Telestration;
import com.eldavex.utils.KOIToastUtils;

import java.util.ArrayList;
import java.util.List;

import static butterknife.ButterKnife.findById;

/**
 * One pager page: plays its play's clip, shows the drawings saved for the play when playback
 * reaches their time, and lets the user draw over a paused frame and save the drawing.
 */
public abstract class VideoFragment extends Fragment {
    private static final String ARG_PLAY_ID = "play_id";
    private static final String ARG_VIDEO_URL = "video_url";
    /**
     * Tick interval, so a drawing is caught up to about 200 ms after its time. For example, a
     * drawing at 3.0 s may show with the clip paused at 3.15 s.
     */
    private static final long TICK_MS = 200;

    /**
     * Set in onAttach. The cast requires the host activity to be an AbsBasePlayActivity.
     */
    protected AbsBasePlayActivity mActivity;
    protected int mPlayId;
    private ClipPlayer mClip;
    private TelestrationView mTelestrationView;
    private View mPlayPauseView;
    private View mDrawView;
    private View mCancelView;
    private View mSaveView;
    /**
     * Only this play's drawings. updateViewAfterSaving replaces entries in it.
     */
    private final List<Telestration> mTelestrations = new ArrayList<>();
    /**
     * Playback position (seconds) already checked for drawings.
     */
    private double mCheckedPosition = -1;
    /**
     * While true, playVideo does nothing, so paging back to this page cannot restart the clip
     * under a drawing in progress.
     */
    private boolean mDrawMode;
    /**
     * The position at which draw mode began, which becomes the time of the saved drawing.
     */
    private double mDrawPosition;
    private final Handler mHandler = new Handler();
    /**
     * The runnable posts itself again. onResume starts it and onPause removes it, so it runs only
     * while the page is resumed.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            checkTelestrations();
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Saves the drawing made at this position (seconds) of the clip, then calls
     * updateViewAfterSaving.
     */
    protected abstract void updateTelestrationObject(double time, List<Glyph> glyphs);

    static VideoFragment newInstance(AbsBasePlayActivity.ListIdType type, Play play) {
        // Any list type other than REEL gets a FilmVideoFragment.
        VideoFragment fragment = type == AbsBasePlayActivity.ListIdType.REEL ? new ReelVideoFragment() : new FilmVideoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PLAY_ID, play.id);
        args.putString(ARG_VIDEO_URL, play.getVideoUrl());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (AbsBasePlayActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPlayId = getArguments().getInt(ARG_PLAY_ID);
        // If viewing is not allowed, the list stays empty and playback never pauses for drawings.
        List<Telestration> telestrations = mActivity.getTelestrations();
        if (telestrations != null && mActivity.isTelestrationViewable()) {
            for (Telestration t : telestrations) {
                // Drawings without a play id are skipped. mPlayId is boxed for equals.
                if (t.playId != null && t.playId.equals(mPlayId)) {
                    mTelestrations.add(t);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_video, container, false);
        mClip = new ClipPlayer(view, getArguments().getString(ARG_VIDEO_URL));
        // The overlay is built in code and stays hidden until a drawing is shown or draw mode
        // starts.
        mTelestrationView = new TelestrationView(getActivity());
        mTelestrationView.setVisibility(View.GONE);
        ((FrameLayout) findById(view, R.id.telestration_layout)).addView(mTelestrationView);

        mPlayPauseView = findById(view, R.id.video_play_pause);
        mPlayPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling playback also hides any drawing being shown.
                mTelestrationView.setVisibility(View.GONE);
                mClip.toggle();
            }
        });
        mDrawView = findById(view, R.id.video_draw);
        // Without edit permission, the draw button is hidden, so draw mode cannot start.
        mDrawView.setVisibility(mActivity.isTelestrationEditable() ? View.VISIBLE : View.GONE);
        mDrawView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDrawMode(true);
            }
        });
        mCancelView = findById(view, R.id.video_draw_cancel);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDrawMode(false);
            }
        });
        mSaveView = findById(view, R.id.video_draw_save);
        mSaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's own list is copied before it is handed over, so strokes drawn later
                // do not change what is being saved. An empty drawing only brings a toast.
                List<Glyph> glyphs = mTelestrationView.mGlyphs;
                if (glyphs.isEmpty()) {
                    KOIToastUtils.toast(getActivity(), R.string.telestration_empty);
                } else {
                    updateTelestrationObject(mDrawPosition, new ArrayList<>(glyphs));
                }
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the shown page plays
        if (isResumed()) {
            if (isVisibleToUser) {
                playVideo();
            } else {
                stopVideo();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ticks start whether or not the page is visible, but checkTelestrations does nothing
        // unless the clip is playing.
        mHandler.post(mTick);
        if (getUserVisibleHint()) {
            playVideo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ticks stop before the pause, so no check runs on a paused page.
        mHandler.removeCallbacks(mTick);
        mClip.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mClip.stop();
    }

    private void playVideo() {
        // Playback starts only outside draw mode. A false return from play brings a toast.
        if (!mDrawMode && !mClip.play()) {
            KOIToastUtils.toast(getActivity(), R.string.video_unavailable);
        }
    }

    /**
     * Stops the clip; it plays again from its beginning.
     */
    public void stopVideo() {
        // mClip is null until onCreateView, and stopVideo is public, so it may be called earlier.
        // Resetting the checked position lets every drawing show again on the next run.
        if (mClip != null) {
            mClip.stop();
            mCheckedPosition = -1;
        }
    }

    /**
     * Shows the first drawing whose time playback has passed since the last check, pausing there.
     */
    private void checkTelestrations() {
        // A shown drawing pauses the clip, so no later drawing is checked until playback resumes.
        if (!mClip.isPlaying()) {
            return;
        }
        double position = mClip.getPosition();
        // A position behind the last check, as after a replay or a backward seek, makes all
        // drawings eligible again.
        if (position < mCheckedPosition) {
            // Played again from the beginning
            mCheckedPosition = -1;
        }
        // Drawings at 2.0 and 5.0, last check 1.8 and position 2.1: only 2.0 lies in (1.8, 2.1],
        // so the check moves to 2.0 and the clip pauses. If several match, the first in list order
        // wins.
        for (Telestration t : mTelestrations) {
            if (t.time > mCheckedPosition && t.time <= position) {
                mCheckedPosition = t.time;
                mClip.pause();
                showTelestration(t.glyphs);
                return;
            }
        }
        // Nothing matched, so the next tick looks only past this position.
        mCheckedPosition = position;
    }

    private void showTelestration(List<Glyph> glyphs) {
        // Shown drawings cannot be edited. The view keeps the telestration's own list.
        mTelestrationView.setGlyphs(glyphs, false);
        mTelestrationView.setVisibility(View.VISIBLE);
    }

    private void setDrawMode(boolean drawMode) {
        mDrawMode = drawMode;
        // Entering draw mode pauses the clip, records its position and gives the overlay a new
        // empty, editable list. Leaving only hides the overlay and leaves the strokes in it.
        if (drawMode) {
            mClip.pause();
            mDrawPosition = mClip.getPosition();
            mTelestrationView.setGlyphs(null, true);
        }
        // The play/pause and draw buttons swap with cancel and save, so at any time only one pair
        // is visible.
        mTelestrationView.setVisibility(drawMode ? View.VISIBLE : View.GONE);
        mPlayPauseView.setVisibility(drawMode ? View.GONE : View.VISIBLE);
        mDrawView.setVisibility(drawMode ? View.GONE : View.VISIBLE);
        mCancelView.setVisibility(drawMode ? View.VISIBLE : View.GONE);
        mSaveView.setVisibility(drawMode ? View.VISIBLE : View.GONE);
    }

    /**
     * After a save: closes the progress dialog, leaves draw mode and shows the saved drawing, which
     * shows again whenever playback reaches its time.
     */
    protected void updateViewAfterSaving(List<Glyph> glyphs, MaterialDialog dialog) {
        // Runs for a save that has completed, so the progress dialog is closed first.
        dialog.dismiss();
        // At most one drawing is kept per time: an earlier one within 1 ms of the draw position is
        // dropped. The loop breaks right after remove, because continuing a for-each over a list
        // just changed would throw ConcurrentModificationException.
        for (Telestration t : mTelestrations) {
            if (Math.abs(t.time - mDrawPosition) < 0.001) {
                mTelestrations.remove(t);
                break;
            }
        }
        // Only the time, play id and glyphs are filled in locally. The other two fields are null.
        mTelestrations.add(new Telestration(null, mDrawPosition, mPlayId, null, glyphs));
        // Set to the draw position so the next tick does not show the new drawing again at once.
        mCheckedPosition = mDrawPosition;
        // The save callback may arrive after the view is gone. Then only the list and the checked
        // position change.
        if (getView() != null) {
            setDrawMode(false);
            showTelestration(glyphs);
        }
    }

    /**
     * Draws glyphs over the video; while editable, each stroke becomes a freehand glyph whose
     * points are fractions of the view.
     */
    static class TelestrationView extends View {
        /**
         * Strokes are 4 dp wide. For example, a density of 2 gives 8 px.
         */
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The saving click reads this list directly. setGlyphs replaces it with the list passed
         * in, not a copy.
         */
        private List<Glyph> mGlyphs = new ArrayList<>();
        private boolean mEditable;

        TelestrationView(Context context) {
            super(context);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        void setGlyphs(List<Glyph> glyphs, boolean editable) {
            // Null means no glyphs, which draw mode uses to start with an empty list that it can
            // append to.
            mGlyphs = glyphs == null ? new ArrayList<Glyph>() : glyphs;
            mEditable = editable;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            for (Glyph glyph : mGlyphs) {
                // Points are flat x,y pairs given as fractions of the view's width and height.
                // Fewer than two values cannot make a point.
                List<Double> p = glyph.points;
                if (p == null || p.size() < 2) {
                    continue;
                }
                try {
                    // A color that is missing or unparseable is drawn in red.
                    mPaint.setColor(Color.parseColor(glyph.color));
                } catch (Exception e) {
                    mPaint.setColor(Color.RED);
                }
                // A circle needs four values. The oval is scaled to the view, and sort() swaps
                // reversed corners. For example, (0.6, 0.5) and (0.2, 0.1) on a 1000×500 view
                // become the box 200,50 to 600,250.
                if ("circle".equals(glyph.type) && p.size() >= 4) {
                    // Two corners of the circle's bounding box
                    RectF oval = new RectF((float) (p.get(0) * w), (float) (p.get(1) * h), (float) (p.get(2) * w), (float) (p.get(3) * h));
                    oval.sort();
                    canvas.drawOval(oval, mPaint);
                    continue;
                }
                Path path = new Path();
                path.moveTo((float) (p.get(0) * w), (float) (p.get(1) * h));
                // Each later pair adds a segment. A trailing odd value is ignored.
                for (int i = 2; i + 1 < p.size(); i += 2) {
                    path.lineTo((float) (p.get(i) * w), (float) (p.get(i + 1) * h));
                }
                // A single point gets a 1 px segment, so the round cap draws a dot where nothing
                // would show.
                if (p.size() == 2) {
                    path.lineTo((float) (p.get(0) * w) + 1, (float) (p.get(1) * h));
                }
                canvas.drawPath(path, mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches are ignored unless the view is editable, and also while it has zero size,
            // which would divide by zero below.
            if (!mEditable || getWidth() == 0 || getHeight() == 0) {
                return false;
            }
            // Each ACTION_DOWN starts a new red freehand glyph. Every later event, ACTION_UP
            // included, adds a point to the last glyph.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Strokes are not pager swipes
                getParent().requestDisallowInterceptTouchEvent(true);
                Glyph glyph = new Glyph();
                glyph.type = "freehand";
                glyph.color = "#FF0000";
                glyph.points = new ArrayList<>();
                mGlyphs.add(glyph);
            }
            List<Double> points = mGlyphs.get(mGlyphs.size() - 1).points;
            // Coordinates are clamped to 0..1. For example, x = 1250 on a 1000 px wide view is
            // stored as 1.0.
            points.add(Math.max(0, Math.min(1, event.getX() / (double) getWidth())));
            points.add(Math.max(0, Math.min(1, event.getY() / (double) getHeight())));
            invalidate();
            return true;
        }
    }
}
