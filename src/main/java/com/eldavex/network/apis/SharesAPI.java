package com.eldavex.network.apis;

import com.eldavex.network.models.Shares;

import java.util.Collections;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** A reel's shares. Sharing answers with the reel's shares after the new one. */
public class SharesAPI {

    interface Service {
        @GET("reels/{reelId}/shares")
        Call<Shares> getReelShares(@Path("reelId") Integer reelId);

        @POST("reels/{reelId}/shares")
        Call<Shares> shareReel(@Path("reelId") Integer reelId, @Body Map<String, Object> body);
    }

    public static Call<Shares> getReelShares(Integer reelId) {
        return APIClient.create(Service.class).getReelShares(reelId);
    }

    /** Shares the reel with the user of that e-mail; an unknown e-mail is answered 404. */
    public static Call<Shares> shareReelWithEmail(Integer reelId, String email) {
        return APIClient.create(Service.class).shareReel(reelId, Collections.<String, Object>singletonMap("email", email));
    }

    public static Call<Shares> shareReelWithTeam(Integer reelId, Integer teamId) {
        return APIClient.create(Service.class).shareReel(reelId, Collections.<String, Object>singletonMap("teamId", teamId));
    }
}
