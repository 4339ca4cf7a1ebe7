/*
 * Plays one video URL in a dialog through a ClipPlayer. newInstance puts the URL in the arguments,
 * and onCreateView builds the player, wires the play/pause toggle and starts playback. Playback is
 * paused in onPause and stopped when the view is destroyed.
 */
package com.eldavex.athlete.pages;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.eldavex.athlete.R;
import com.eldavex.utils.KOIToastUtils;

import static butterknife.ButterKnife.findById;

/**
 * Plays one clip in a dialog.
 */
public class VideoDialogFragment extends DialogFragment {
    /**
     * Argument key for the URL, read back in onCreateView.
     */
    private static final String ARG_VIDEO_URL = "video_url";

    private ClipPlayer mClip;

    public static VideoDialogFragment newInstance(String videoUrl) {
        VideoDialogFragment fragment = new VideoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is removed here because the dialog's window takes window features only
        // before its content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.d_video, container, false);
        mClip = new ClipPlayer(view, getArguments().getString(ARG_VIDEO_URL));
        findById(view, R.id.video_play_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClip.toggle();
            }
        });
        // If playback cannot start, the dialog stays open and only a toast reports it.
        if (!mClip.play()) {
            KOIToastUtils.toast(getActivity(), R.string.video_unavailable);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing rather than stopping keeps the position while the dialog is in the background.
        mClip.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is stopped whenever the view goes, which is also when a new player is built
        // for a new view.
        mClip.stop();
    }
}
