/*
 * Fetches custom tags with a GET to custom-tags, each options entry becoming one query parameter;
 * CustomTag is not a registered JSON:API type, so the Gson converter parses the list.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.CustomTag;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class CustomTagsAPI {

    interface Service {
        @GET("custom-tags")
        Call<List<CustomTag>> get(@QueryMap HashMap<String, String> options);
    }

    public static Call<List<CustomTag>> get(HashMap<String, String> options) {
        return APIClient.create(Service.class).get(options);
    }
}
