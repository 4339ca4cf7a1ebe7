package com.eldavex.network.models;

import java.util.List;

/** A highlight reel. Stored whole in preferences under "selected_reel". */
public class Reel extends Uploaded {
    public Integer id;
    public String name;
    /** ISO time, "2017-02-03T10:00:00Z"; sorts as text. */
    public String updatedAt;
    /** Play ids as strings. */
    public List<String> plays;
    public List<Telestration> telestrations;
}
