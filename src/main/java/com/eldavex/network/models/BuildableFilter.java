package com.eldavex.network.models;

/** A filter applied to a game's plays: by team, player (0 or null = any) or custom tag. */
public class BuildableFilter {
    public Integer gameId;
    public Integer filterId;
    public Integer teamId;
    public Integer playerId;
    public Integer customTagId;

    public BuildableFilter(Integer gameId, Integer filterId, Integer teamId, Integer playerId, Integer customTagId) {
        this.gameId = gameId;
        this.filterId = filterId;
        this.teamId = teamId;
        this.playerId = playerId;
        this.customTagId = customTagId;
    }
}
