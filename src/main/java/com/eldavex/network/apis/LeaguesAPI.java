/*
 * Fetches one league by id, or a list of leagues filtered by the options entries sent as query
 * parameters; the Gson converter parses both replies.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.League;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class LeaguesAPI {

    interface Service {
        @GET("leagues/{leagueId}")
        Call<League> get(@Path("leagueId") Integer leagueId);

        /**
         * With an empty options map the request has no query string.
         */
        @GET("leagues")
        Call<List<League>> query(@QueryMap HashMap<String, String> options);
    }

    public static Call<League> get(Integer leagueId) {
        return APIClient.create(Service.class).get(leagueId);
    }

    public static Call<List<League>> query(HashMap<String, String> options) {
        return APIClient.create(Service.class).query(options);
    }
}
