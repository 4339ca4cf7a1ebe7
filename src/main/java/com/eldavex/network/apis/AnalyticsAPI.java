package com.eldavex.network.apis;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class AnalyticsAPI {

    interface Service {
        @GET("players/{playerId}/analytics")
        Call<String> getPlayerAnalytics(@Path("playerId") Integer playerId, @QueryMap Map<String, String> options);
    }

    /** The player's stat tables for seasonId and gameType, as JSON text (see StatTable.buildTables). */
    public static Call<String> getPlayerAnalytics(Integer playerId, Map<String, String> options) {
        return APIClient.create(Service.class).getPlayerAnalytics(playerId, options);
    }
}
