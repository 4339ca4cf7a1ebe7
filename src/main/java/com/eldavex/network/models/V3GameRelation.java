package com.eldavex.network.models;

import com.github.jasminb.jsonapi.annotations.Id;
import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;

/** A game as it appears in the athlete's film list (JSON:API "game-relations"; id = game id). */
@Type("game-relations")
public class V3GameRelation {

    /** Ordinals are the wire codes sent as game type filters; same order as Game.KOIGameType. */
    public enum KOIGameType {
        KOIGameTypeConference,
        KOIGameTypeNonConference,
        KOIGameTypePlayoff,
        KOIGameTypeScouting,
        KOIGameTypeScrimmage
    }

    @Id
    public String id;
    public boolean breakdownAccess;

    @Relationship("games")
    public V3Game games;
    @Relationship("breakdowns")
    public V3Breakdown breakdowns;
    @Relationship("filmExchange")
    public V3FilmExchange filmExchange;
    @Relationship("sharedByUser")
    public V3User sharedByUser;
    @Relationship("createdByUser")
    public V3User createdByUser;

    /** Client state: the breakdown status (Game.KOIGameIndexStatus ordinal), 0 without one. */
    public Integer status;

    /** The game id. */
    public Integer getId() {
        return Integer.valueOf(id);
    }

    /** True when a finalized breakdown exists. */
    public boolean isBreakdown() {
        return breakdowns != null && breakdowns.status != null
                && breakdowns.status == Game.KOIGameIndexStatus.KOIGameIndexStatusFinalized.ordinal();
    }

    public boolean hasVideo() {
        return games != null && games.videos != null && !games.videos.isEmpty();
    }

    public Integer getSportId() {
        return games == null ? null : games.sportId;
    }

    /** The home (false) or away (true) score; null when not known. */
    public Integer getDisplayTeamScore(boolean isAway) {
        return games == null ? null : isAway ? games.awayTeamScore : games.homeTeamScore;
    }

    public String getTeamName(boolean isAway) {
        String name = games == null ? null : isAway ? games.awayTeamName : games.homeTeamName;
        return name == null ? "" : name;
    }
}
