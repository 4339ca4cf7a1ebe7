/*
 * Fetches a game's stat tables and posts a request for personalised athlete stats.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.PersonalStatsRequest;
import com.eldavex.network.models.StatsReport;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class StatsAPI {

    interface Service {
        /**
         * The return type is String so that the Scalars converter hands back the body text
         * unparsed, for the caller to parse.
         */
        @GET("games/{gameId}/stats")
        Call<String> get(@Path("gameId") int gameId);

        /**
         * Gson writes the request object into the POST body and parses the StatsReport reply in
         * the same way.
         */
        @POST("stats/personalized")
        Call<StatsReport> getPersonalizedAthleteStats(@Body PersonalStatsRequest request);
    }

    /** The game's stat tables as JSON text (see StatTable.buildTables). */
    public static Call<String> get(int gameId) {
        return APIClient.create(Service.class).get(gameId);
    }

    public static Call<StatsReport> getPersonalizedAthleteStats(PersonalStatsRequest request) {
        return APIClient.create(Service.class).getPersonalizedAthleteStats(request);
    }
}
