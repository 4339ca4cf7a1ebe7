/*
 * Fetches tag sets with a GET to tag-sets, each options entry becoming a query parameter; the Gson
 * converter parses the list.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.TagSet;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class TagSetsAPI {

    interface Service {
        @GET("tag-sets")
        Call<List<TagSet>> query(@QueryMap HashMap<String, String> options);
    }

    public static Call<List<TagSet>> query(HashMap<String, String> options) {
        return APIClient.create(Service.class).query(options);
    }
}
