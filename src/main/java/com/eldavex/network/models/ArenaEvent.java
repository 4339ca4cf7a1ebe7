package com.eldavex.network.models;

import java.util.List;

/** A shot of a game, placed on the arena picture. */
public class ArenaEvent {

    /**
     * Ordinals are the wire codes of shotType and the positions of the labels in the arrays
     * shot_basketball (made, missed, blocked) and shot_lacrosse_soccer (goal, missed, saved).
     */
    public enum KOIShotType {
        KOIShotTypeScored,
        KOIShotTypeMissed,
        KOIShotTypeStopped
    }

    public int eventId;
    public Integer playId;
    public Integer teamId;
    public Integer playerId;
    /** "1", "2", ... or "OT". */
    public String period;
    public Integer playNumber;
    public String description;
    /** Fractions (0..1) of the arena picture's width and height. */
    public Double x;
    public Double y;
    public int shotType;
    public List<Integer> customTagIds;
    /** Client state: false while hidden by the shot chart filter. */
    public boolean isVisible;

    public KOIShotType getShotType() {
        KOIShotType[] types = KOIShotType.values();
        return shotType >= 0 && shotType < types.length ? types[shotType] : KOIShotType.KOIShotTypeMissed;
    }
}
