package com.eldavex.network.models;

import java.util.List;
import java.util.Map;

/** A game with rosters, plays and drawings. Stored whole in preferences, so no back references. */
public class Game extends Uploaded {

    /** Ordinals are the wire codes of Game.status and breakdowns.status. */
    public enum KOIGameIndexStatus {
        KOIGameIndexStatusNotIndex("Not Broken Down"),
        KOIGameIndexStatusSubmittedForIndexing("Submitted for Breakdown"),
        KOIGameIndexStatusInProgress("Breakdown in Progress"),
        KOIGameIndexStatusFinalized("Breakdown");

        public final String statusName;

        KOIGameIndexStatus(String statusName) {
            this.statusName = statusName;
        }
    }

    /** Ordinals are the wire codes of gameType; same order as V3GameRelation.KOIGameType. */
    public enum KOIGameType {
        KOIGameTypeConference("Conference"),
        KOIGameTypeNonConference("Non-Conference"),
        KOIGameTypePlayoff("Playoff"),
        KOIGameTypeScouting("Scouting"),
        KOIGameTypeScrimmage("Scrimmage");

        public final String typeName;

        KOIGameType(String typeName) {
            this.typeName = typeName;
        }
    }

    public int id;
    public Integer status;
    public int gameType;
    public Integer teamId;
    public Integer opposingTeamId;
    public String datePlayed;
    public int finalScore;
    public int opposingFinalScore;
    public String primaryJerseyColor;
    public String opposingPrimaryJerseyColor;
    /** Keyed by team id as a string. */
    public Map<String, Roster> rosters;
    /** The whole game's video (raw film). */
    public String videoUrl;
    public List<Play> plays;
    public List<Telestration> playTelestrations;
    /** Filled on the client from TeamsAPI. */
    public Team team;
    public Team opposingTeam;

    /** The name of a game type code (as sent in a push), "Unknown" for anything else. */
    public static String getGameTypeName(String gameType) {
        try {
            return KOIGameType.values()[Integer.parseInt(gameType)].typeName;
        } catch (RuntimeException e) {
            return "Unknown";
        }
    }

    public Roster getTeamRoster() {
        return rosters == null ? null : rosters.get(String.valueOf(teamId));
    }

    public Roster getOpponentTeamRoster() {
        return rosters == null ? null : rosters.get(String.valueOf(opposingTeamId));
    }

    /** The team's name, followed by " (score)" when withScore. */
    public String getTeamNameWithScore(boolean withScore) {
        return nameWithScore(team, finalScore, withScore);
    }

    public String getOpponentTeamNameWithScore(boolean withScore) {
        return nameWithScore(opposingTeam, opposingFinalScore, withScore);
    }

    private static String nameWithScore(Team team, int score, boolean withScore) {
        String name = team == null || team.name == null ? "" : team.name;
        return withScore ? name + " (" + score + ")" : name;
    }
}
