package com.eldavex.network.models;

import com.eldavex.athlete.KOIApplication;
import com.eldavex.athlete.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Sport ids: 1 basketball, 2 football, 3 lacrosse, 4 volleyball, 5 soccer, 6 hockey. */
public class Sport {

    private static final String[] NAMES = {null, "Basketball", "Football", "Lacrosse", "Volleyball", "Soccer", "Hockey"};

    /** The sport's name, or null for a null or unknown id. */
    public static String getSportName(Integer sportId) {
        return sportId == null || sportId < 1 || sportId >= NAMES.length ? null : NAMES[sportId];
    }

    /** The sport of a league from the saved leagues map, or null when unknown. */
    public static Integer getLeagueSportId(Integer leagueId) {
        HashMap<Integer, Integer> leagues = League.loadLeaguesMap();
        return leagues == null || leagueId == null ? null : leagues.get(leagueId);
    }

    /** The sport of the current role's team; 0 when unknown. */
    public static int getCurrentSportId() {
        User user = User.getCurrentUser();
        Integer sportId = user == null || user.currentRole == null ? null : getTeamSportId(user.currentRole.team);
        return sportId == null ? 0 : sportId;
    }

    /** The distinct sports of the current user's athlete roles. */
    public static List<Integer> getCurrentUserAthleteSportIds() {
        List<Integer> sportIds = new ArrayList<>();
        for (Role role : User.getAllAthleteRoles()) {
            Integer sportId = getTeamSportId(role.team);
            if (sportId != null && !sportIds.contains(sportId)) {
                sportIds.add(sportId);
            }
        }
        return sportIds;
    }

    /** Drawable shown for a film without thumbnail: "sport_placeholder_<sportId>" if present. */
    public static int getSportPlaceholder(Integer sportId) {
        android.content.Context context = KOIApplication.getContext();
        int resId = context.getResources().getIdentifier("sport_placeholder_" + sportId, "drawable", context.getPackageName());
        return resId != 0 ? resId : R.drawable.empty_film_home;
    }

    private static Integer getTeamSportId(Team team) {
        if (team == null) {
            return null;
        }
        Integer sportId = getLeagueSportId(team.leagueId);
        return sportId != null ? sportId : team.sportId;
    }
}
