/*
 * Manages a user's push notification setup: writing one named preference, registering a push token
 * and deleting one. The first two carry PassErrors, so their callers judge the HTTP status
 * themselves.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.RequestObject;
import com.eldavex.network.models.TokenUnregisteration;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public class NotificationsAPI {

    interface Service {
        @APIClient.PassErrors
        @PUT("users/{userId}/preferences/{name}")
        Call<RequestObject> setPreference(@Path("userId") Integer userId, @Path("name") String prefName,
                                          @Body RequestObject body);

        @APIClient.PassErrors
        @POST("users/{userId}/push-tokens")
        Call<RequestObject> registerToken(@Path("userId") Integer userId, @Body RequestObject body);

        /**
         * This call has no PassErrors, so a non-2xx reply reaches onFailure as a
         * KOINetworkThrowable. The token is URL-encoded into the last path segment.
         */
        @DELETE("users/{userId}/push-tokens/{token}")
        Call<TokenUnregisteration> unregisterToken(@Path("userId") Integer userId, @Path("token") String token);
    }

    /** Any HTTP reply reaches onResponse. */
    public static Call<RequestObject> setPreference(Integer userId, String prefName, RequestObject body) {
        // prefName becomes a path segment, so each preference is written with its own PUT.
        return APIClient.create(Service.class).setPreference(userId, prefName, body);
    }

    /** Any HTTP reply reaches onResponse. */
    public static Call<RequestObject> registerToken(Integer userId, RequestObject body) {
        return APIClient.create(Service.class).registerToken(userId, body);
    }

    public static Call<TokenUnregisteration> unregisterToken(Integer userId, String token) {
        return APIClient.create(Service.class).unregisterToken(userId, token);
    }
}
