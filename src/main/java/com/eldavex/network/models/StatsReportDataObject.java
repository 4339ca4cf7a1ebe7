/*
 * Wraps one game's stats attributes and exposes them as display strings for basketball, soccer and
 * lacrosse. Every getter goes through stat, which returns "-" when the attributes, the stats map
 * or the key is missing, so views can show the value directly. isAvailable reports whether the
 * game has stats. isDataValid checks whether the fields needed to use them are present.
 */
package com.eldavex.network.models;

import java.util.Map;

/** The signed-in athlete's stats in one game; stat values are display strings. */
public class StatsReportDataObject {

    public static class Attributes {
        public Integer gameId;
        /** "BB", "MLax", "WLax" or "Scr". */
        public String sport;
        public boolean available;
        public Map<String, String> stats;
    }

    public Attributes attributes;

    public boolean isAvailable() {
        return attributes != null && attributes.available;
    }

    public boolean isDataValid() {
        return attributes != null && attributes.gameId != null && attributes.sport != null && attributes.stats != null;
    }

    /**
     * For example, the stats map {"points":"12"} gives 12 for getBasketballPoints and - for
     * getBasketballAssists.
     */
    private String stat(String key) {
        String value = attributes == null || attributes.stats == null ? null : attributes.stats.get(key);
        return value == null ? "-" : value;
    }

    public String getBasketballPoints() { return stat("points"); }
    public String getBasketballAssists() { return stat("assists"); }
    public String getBasketballSteals() { return stat("steals"); }
    public String getBasketballRebounds() { return stat("rebounds"); }
    public String getBasketballBlocks() { return stat("blocks"); }

    public String getSoccerGoals() { return stat("goals"); }
    /**
     * Sports share keys such as assists, goals and saves, so the getter the caller picks, not the
     * key, decides which sport a value is shown for.
     */
    public String getSoccerAssists() { return stat("assists"); }
    public String getSoccerShots() { return stat("shots"); }
    public String getSoccerSaves() { return stat("saves"); }

    public String getLacrosseGroundBalls() { return stat("groundBalls"); }
    public String getLacrosseDrawControls() { return stat("drawControls"); }
    public String getLacrosseGoals() { return stat("goals"); }
    public String getLacrosseAssists() { return stat("assists"); }
    public String getLacrosseSaves() { return stat("saves"); }
    public String getLacrosseSavesPercentage() { return stat("savesPercentage"); }
}
