package com.eldavex.managers;

import android.app.Activity;

import com.eldavex.network.models.V3GameRelation;
import com.eldavex.network.models.V3Share;

import java.util.List;

/**
 * Opens the sharing dialog of a game through the listener: with the breakdown shared or with
 * the raw film only.
 */
public class V3SharingManager {

    public interface V3EldavexSharingListener {
        void openV3EldavexSharing(List<V3Share> shares, V3GameRelation gr, boolean isBreakdownShared);
    }

    private V3EldavexSharingListener mListener;

    /** The activity is the host of the dialog; the listener shows it. */
    public V3SharingManager(Activity activity) {
    }

    public void setSharingListener(V3EldavexSharingListener listener) {
        mListener = listener;
    }

    public void shareBreakdown(List<V3Share> shares, V3GameRelation gr) {
        if (mListener != null) {
            mListener.openV3EldavexSharing(shares, gr, true);
        }
    }

    public void shareRawFilmOnly(List<V3Share> shares, V3GameRelation gr) {
        if (mListener != null) {
            mListener.openV3EldavexSharing(shares, gr, false);
        }
    }
}
