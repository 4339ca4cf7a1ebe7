/*
 * Holds the ids of a highlight order as plain public strings. Nothing is validated, and toString
 * lists every field, printing "null" for unset ones, so a whole request can be logged.
 */
package com.eldavex.network.models;

/** A season or game highlight (WSC) order; unset fields stay null. */
public class WSCRequest {
    public String userId;
    public String teamId;
    public String gameId;
    public String reelId;
    public String playerId;
    public String seasonId;
    public String leagueId;
    public String month;

    @Override
    public String toString() {
        return "WSCRequest{userId=" + userId + ", teamId=" + teamId + ", gameId=" + gameId
                + ", reelId=" + reelId + ", playerId=" + playerId + ", seasonId=" + seasonId
                + ", leagueId=" + leagueId + ", month=" + month + "}";
    }
}
