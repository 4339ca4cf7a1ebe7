package com.eldavex.network.models;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.eldavex.athlete.KOIApplication;
import com.eldavex.utils.KOIPreference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

public class League {

    /** FilmListFragment checks this key to know the map was saved. */
    private static final String PREF_LEAGUES_MAP = "leagues_hash_map_token";

    public Integer id;
    public String name;
    public Integer sportId;
    public Integer arenaId;
    public String periodAbbreviationLabel;
    public int numberOfPeriods;
    public List<Season> seasons;

    /** Saves the league id to sport id map (as JSON text). */
    public static void saveLeaguesMap(HashMap<Integer, Integer> leaguesMap) {
        KOIPreference.put(PREF_LEAGUES_MAP, leaguesMap);
    }

    /** The saved league id to sport id map, or null when none was saved. */
    public static HashMap<Integer, Integer> loadLeaguesMap() {
        String json = KOIPreference.getString(PREF_LEAGUES_MAP);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, new TypeToken<HashMap<Integer, Integer>>() {}.getType());
    }

    /** The arena picture of the league (drawable "arena_<arenaId>"), or null when there is none. */
    public static ImageSource getArenaImageSource(Integer arenaId, Game game) {
        if (arenaId == null) {
            return null;
        }
        android.content.Context context = KOIApplication.getContext();
        int resId = context.getResources().getIdentifier("arena_" + arenaId, "drawable", context.getPackageName());
        return resId == 0 ? null : ImageSource.resource(resId);
    }
}
