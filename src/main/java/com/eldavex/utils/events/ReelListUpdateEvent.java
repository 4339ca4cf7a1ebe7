package com.eldavex.utils.events;

import java.util.List;

/** The reel list should reload; with a reel id, only that reel's plays changed (to these). */
public class ReelListUpdateEvent {
    public final Integer reelId;
    public final List<Integer> plays;

    public ReelListUpdateEvent() {
        this(null, null);
    }

    public ReelListUpdateEvent(Integer reelId, List<Integer> plays) {
        this.reelId = reelId;
        this.plays = plays;
    }
}
