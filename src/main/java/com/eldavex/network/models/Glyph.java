package com.eldavex.network.models;

import java.util.List;

/** One drawn shape; points are x,y pairs as fractions of the video frame. */
public class Glyph {
    /** "line", "arrow", "circle" or "freehand". */
    public String type;
    /** "#RRGGBB" */
    public String color;
    public List<Double> points;
}
