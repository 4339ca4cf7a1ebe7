package com.eldavex.network.apis;

import com.eldavex.network.models.WSCRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class WSCAPI {

    interface Service {
        @POST("wsc/requests")
        Call<String> query(@Body WSCRequest request);
    }

    /** Orders a highlight; the reply is the request id as plain text. */
    public static Call<String> query(WSCRequest request) {
        return APIClient.create(Service.class).query(request);
    }
}
