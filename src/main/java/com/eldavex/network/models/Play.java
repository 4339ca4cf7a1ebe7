package com.eldavex.network.models;

/** One play of a game with its clip. */
public class Play {
    public Integer id;
    public String videoUrl;

    public String getVideoUrl() {
        return videoUrl;
    }
}
