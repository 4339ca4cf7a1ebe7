package com.eldavex.utils;

import com.eldavex.network.models.Season;

import java.util.Collections;
import java.util.List;

/** Helpers for season-highlight (WSC) requests. */
public class WSCUtils {

    /** The most recent season (the last in Season's natural order), or null when there is none. */
    public static Season getSeasonForWSC(List<Season> seasons) {
        if (seasons == null || seasons.isEmpty()) {
            return null;
        }
        return Collections.max(seasons);
    }
}
