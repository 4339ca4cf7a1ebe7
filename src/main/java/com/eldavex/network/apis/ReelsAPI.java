/*
 * Lists reels for a set of role ids, and saves a reel with a PUT whose reply body is left raw.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.Reel;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public class ReelsAPI {

    interface Service {
        /**
         * Each role id becomes its own relatedRoleIds parameter, so roles 3 and 7 give
         * relatedRoleIds=3&relatedRoleIds=7, alongside the options entries.
         */
        @GET("reels")
        Call<List<Reel>> getReels(@Query("relatedRoleIds") Integer[] relatedRoleIds,
                                  @QueryMap HashMap<String, String> options);

        @APIClient.PassErrors
        @PUT("reels/{reelId}")
        Call<ResponseBody> put(@Path("reelId") Integer reelId, @Body Reel reel);
    }

    public static Call<List<Reel>> getReels(Integer[] relatedRoleIds, HashMap<String, String> options) {
        return APIClient.create(Service.class).getReels(relatedRoleIds, options);
    }

    /** Saves the whole reel, telestrations included; any reply reaches onResponse. */
    public static Call<ResponseBody> put(Reel reel) {
        // The reel's own id fills the path, so the URL and the body always refer to the same reel.
        return APIClient.create(Service.class).put(reel.id, reel);
    }
}
