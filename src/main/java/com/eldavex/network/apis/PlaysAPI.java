/*
 * Reads plays by id, asks the server which play ids a filter selects, and tags plays in bulk. All
 * three use JSON through Gson, and the tagging reply is kept as a raw ResponseBody.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.BuildableFilter;
import com.eldavex.network.models.Play;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class PlaysAPI {

    interface Service {
        /**
         * Retrofit repeats the parameter once per element, so ids 4 and 9 are sent as
         * playIds=4&playIds=9.
         */
        @GET("plays")
        Call<List<Play>> query(@Query("playIds") List<String> playIds);

        @POST("plays/filter")
        Call<List<Integer>> filter(@Body BuildableFilter filter);

        @POST("plays/custom-tags")
        Call<ResponseBody> addCustomTags(@Body Map<String, List<Integer>> body);
    }

    /** The plays with these ids (a reel's plays). */
    public static Call<List<Play>> query(List<String> playIds) {
        return APIClient.create(Service.class).query(playIds);
    }

    /** The ids of the game's plays that the filter selects. */
    public static Call<List<Integer>> filter(BuildableFilter filter) {
        return APIClient.create(Service.class).filter(filter);
    }

    /** Puts every tag on every play. */
    public static Call<ResponseBody> addCustomTags(List<Integer> playIds, List<Integer> customTagIds) {
        // Gson writes the map as one JSON object with the keys playIds and customTagIds, each
        // holding its list of ids.
        Map<String, List<Integer>> body = new HashMap<>();
        body.put("playIds", playIds);
        body.put("customTagIds", customTagIds);
        return APIClient.create(Service.class).addCustomTags(body);
    }
}
