/*
 * Fetches one league's filter sets with a GET to leagues/{leagueId}/filter-sets; the league id
 * fills the path and the Gson converter parses the list.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.FilterSet;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class FilterSetsAPI {

    interface Service {
        @GET("leagues/{leagueId}/filter-sets")
        Call<List<FilterSet>> getFilters(@Path("leagueId") Integer leagueId);
    }

    public static Call<List<FilterSet>> getFilters(Integer leagueId) {
        return APIClient.create(Service.class).getFilters(leagueId);
    }
}
