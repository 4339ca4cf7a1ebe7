package com.eldavex.network.models;

import java.util.ArrayList;
import java.util.List;

/** A filter category; type 1 plays, 2 players, 4 custom tags. */
public class Category {
    public int id;
    public int type;
    public int sortOrder;
    public String name;
    /** Filled on the client by addFilter. */
    public List<Filter> filters;

    public void addFilter(Filter filter) {
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(filter);
    }

    /** The first filter with this name, or null. */
    public Filter getFilterForName(String name) {
        if (filters != null) {
            for (Filter filter : filters) {
                if (name.equals(filter.name)) {
                    return filter;
                }
            }
        }
        return null;
    }
}
