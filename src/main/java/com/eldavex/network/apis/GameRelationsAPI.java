/*
 * Lists one user's game relations from the v3 API as a JSON:API document; the JSON:API converter
 * builds it because V3GameRelation is a registered resource type. The options map and the joined
 * game types become query parameters.
 */
package com.eldavex.network.apis;

import android.text.TextUtils;

import com.eldavex.network.models.V3GameRelation;
import com.github.jasminb.jsonapi.JSONAPIDocument;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public class GameRelationsAPI {

    interface Service {
        @GET("v3/users/{userId}/game-relations")
        Call<JSONAPIDocument<List<V3GameRelation>>> queryAthlete(@Path("userId") Integer userId,
                                                                 @QueryMap HashMap<String, String> options,
                                                                 @Query("filter[gameType]") String gameTypes);
    }

    /**
     * The athlete's film list. gameTypes holds V3GameRelation.KOIGameType ordinals; null or empty
     * sends no game type filter (all games).
     */
    public static Call<JSONAPIDocument<List<V3GameRelation>>> queryAthleteV3(Integer userId, HashMap<String, String> options,
                                                                             String[] gameTypes, Class<V3GameRelation> cls) {
        // The ordinals are joined with commas into one value, so {"0","2"} is sent as
        // filter[gameType] with the value 0,2. Retrofit leaves out a @Query whose value is null,
        // which is how the filter gets dropped.
        String types = gameTypes == null || gameTypes.length == 0 ? null : TextUtils.join(",", gameTypes);
        return APIClient.create(Service.class).queryAthlete(userId, options, types);
    }
}
