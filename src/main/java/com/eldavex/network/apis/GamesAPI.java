/*
 * Covers the game endpoints. Fetching or saving a game and fetching its arena events use plain
 * JSON through the Gson converter; fetching a game relation's shares returns a JSON:API document
 * from the v3 API. Each method gets its service proxy from APIClient.create, so a changed base URL
 * applies to it.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.ArenaEvent;
import com.eldavex.network.models.Game;
import com.eldavex.network.models.V3Share;
import com.github.jasminb.jsonapi.JSONAPIDocument;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class GamesAPI {

    interface Service {
        @GET("games/{gameId}")
        Call<Game> query(@Path("gameId") int gameId);

        @APIClient.PassErrors
        @PUT("games/{gameId}")
        Call<Game> update(@Path("gameId") int gameId, @Body Game game);

        @GET("games/{gameId}/arena-events")
        Call<List<ArenaEvent>> getArenaEvent(@Path("gameId") int gameId);

        /**
         * Shares are looked up by the game relation's string id, not by the numeric game id that
         * the other methods use.
         */
        @GET("v3/game-relations/{gameRelationId}/shares")
        Call<JSONAPIDocument<List<V3Share>>> getShares(@Path("gameRelationId") String gameRelationId,
                                                       @QueryMap HashMap<String, String> options);
    }

    public static Call<Game> query(int gameId) {
        return APIClient.create(Service.class).query(gameId);
    }

    /** Saves the whole game, telestrations included; any reply reaches onResponse. */
    public static Call<Game> update(Game game) {
        // The path id is taken from the game itself, so the URL and the saved body always refer to
        // the same game.
        return APIClient.create(Service.class).update(game.id, game);
    }

    public static Call<List<ArenaEvent>> getArenaEvent(int gameId) {
        return APIClient.create(Service.class).getArenaEvent(gameId);
    }

    public static Call<JSONAPIDocument<List<V3Share>>> getShares(String gameRelationId, HashMap<String, String> options) {
        return APIClient.create(Service.class).getShares(gameRelationId, options);
    }
}
