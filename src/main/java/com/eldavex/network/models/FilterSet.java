package com.eldavex.network.models;

import java.util.List;

/** A league's video filters and their categories. */
public class FilterSet {
    public Integer id;
    public List<Category> categories;
    public List<Filter> filters;
}
