package com.eldavex.network.models;

import java.util.List;

/** Personalized stats of one sport for a page of games. */
public class StatsReport {
    public List<StatsReportDataObject> data;
}
