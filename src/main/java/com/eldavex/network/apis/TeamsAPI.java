/*
 * Fetches several teams by id in one GET, or a single team by its id in string form.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.Team;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class TeamsAPI {

    interface Service {
        /**
         * Each id is sent as its own teamIds parameter, so ids 5 and 8 become teamIds=5&teamIds=8.
         */
        @GET("teams")
        Call<List<Team>> query(@Query("teamIds") Integer[] teamIds);

        @GET("teams/{teamId}")
        Call<Team> get(@Path("teamId") String teamId);
    }

    public static Call<List<Team>> query(Integer[] teamIds) {
        return APIClient.create(Service.class).query(teamIds);
    }

    public static Call<Team> get(String teamId) {
        return APIClient.create(Service.class).get(teamId);
    }
}
