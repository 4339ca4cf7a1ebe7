package com.eldavex.network.models;

import java.util.List;

/** Drawings saved at one time of one play, in a game (gameId) or in a reel (reelId). */
public class Telestration {
    public Integer gameId;
    public Integer reelId;
    public Integer playId;
    /** Seconds into the play's clip. */
    public double time;
    public List<Glyph> glyphs;

    public Telestration(Integer gameId, double time, Integer playId, Integer reelId, List<Glyph> glyphs) {
        this.gameId = gameId;
        this.time = time;
        this.playId = playId;
        this.reelId = reelId;
        this.glyphs = glyphs;
    }
}
