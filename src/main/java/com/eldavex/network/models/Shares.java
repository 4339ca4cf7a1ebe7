package com.eldavex.network.models;

import java.util.List;

/** The shares of one reel, handed to the sharing dialogs. */
public class Shares {
    public Integer reelId;
    public List<Share> shares;
}
