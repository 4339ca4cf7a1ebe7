/*
 * Signs a user in by posting the e-mail and password as form fields to oauth/token, using the
 * OAuth 2 password grant, and receives a Token.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.Token;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class AuthAPI {

    interface Service {
        @APIClient.ErrorInBody
        @FormUrlEncoded
        @POST("oauth/token")
        Call<Token> token(@Field("grant_type") String grantType, @Field("username") String email,
                          @Field("password") String password);
    }

    /** A refused sign-in arrives in onResponse as a Token with error and error_description. */
    public static Call<Token> authorizeUser(String email, String password) {
        // grant_type is always password, and the e-mail goes in the username field.
        return APIClient.create(Service.class).token("password", email, password);
    }
}
