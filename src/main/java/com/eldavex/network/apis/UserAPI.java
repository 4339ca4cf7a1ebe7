/*
 * Static entry points for the user endpoints. Each method builds a Retrofit proxy of the nested
 * Service through APIClient.create and returns the Call without running it, so the caller decides
 * when and how to execute it. The password reset sends the e-mail as a query parameter and the
 * Type object as the JSON body.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.Type;
import com.eldavex.network.models.User;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public class UserAPI {

    interface Service {
        @GET("users/lookup")
        Call<User> getUser(@Query("email") String email);

        @GET("users")
        Call<List<User>> getUsers(@QueryMap Map<String, String> options);

        @APIClient.PassErrors
        @POST("users/password-reset")
        Call<ResponseBody> resetPassword(@Query("email") String email, @Body Type type);
    }

    public static Call<User> getUser(String email) {
        return APIClient.create(Service.class).getUser(email);
    }

    /**
     * Each map entry becomes one query parameter of GET users, so an empty map sends the request
     * with no filters.
     */
    public static Call<List<User>> getUsers(Map<String, String> options) {
        return APIClient.create(Service.class).getUsers(options);
    }

    /** 200 when the e-mail is known; other codes reach onResponse too. */
    public static Call<ResponseBody> resetPassword(String email, Type type) {
        return APIClient.create(Service.class).resetPassword(email, type);
    }
}
