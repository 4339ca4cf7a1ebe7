/*
 * Fetches players with a GET to players, sending the options map as query parameters; the Gson
 * converter parses the list.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.Player;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class PlayersAPI {

    interface Service {
        @GET("players")
        Call<List<Player>> query(@QueryMap Map<String, String> options);
    }

    /** Options: userId (that user's players) or rosterId (the roster's players). */
    public static Call<List<Player>> query(Map<String, String> options) {
        return APIClient.create(Service.class).query(options);
    }
}
