package com.eldavex.network.models;

import java.util.List;

/** The tags of a league. */
public class TagSet {
    public Integer id;
    public Integer leagueId;
    public List<Tag> tags;
}
