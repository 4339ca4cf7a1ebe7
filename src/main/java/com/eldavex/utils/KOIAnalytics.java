package com.eldavex.utils;

import com.eldavex.network.models.User;

import java.util.Collections;
import java.util.Map;

import timber.log.Timber;

/**
 * Usage analytics. No analytics service is used: each event and its properties are written to
 * the log.
 */
public class KOIAnalytics {

    private static final KOIAnalytics INSTANCE = new KOIAnalytics();

    private String mPageView = "";

    public static KOIAnalytics getInstance() {
        return INSTANCE;
    }

    public void track(String event) {
        trackMap(event, Collections.<String, Object>emptyMap());
    }

    public void trackMap(String event, Map<String, Object> props) {
        Timber.i("Analytics event \"%s\" %s page view \"%s\"", event, props, mPageView);
    }

    public void identify(User user, String sportName, String leagueName) {
        Timber.i("Analytics identify user %s sport \"%s\" league \"%s\"",
                user == null ? null : user.id, sportName, leagueName);
    }

    /** The page-view property sent with later events. */
    public void updatePageViewSuperProperty(String value) {
        mPageView = value;
    }
}
