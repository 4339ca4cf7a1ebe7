package com.eldavex.network.models;

/** A video filter; parent is null for a top-level filter. */
public class Filter {
    public Integer id;
    public Integer parent;
    public int filterCategoryId;
    public String name;
    public boolean associatePlayer;
}
