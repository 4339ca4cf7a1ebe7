/*
 * Fetches the site configuration from the v3 API. V3SiteConfig is a registered JSON:API type, so
 * the JSON:API converter builds the reply from the resource document.
 */
package com.eldavex.network.apis;

import com.eldavex.network.models.V3SiteConfig;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class SiteConfigAPI {

    interface Service {
        @APIClient.PassErrors
        @GET("v3/site-configs")
        Call<V3SiteConfig> getSiteConfig(@QueryMap Map<String, String> options);
    }

    /** Option filter[clientId]. Any HTTP reply reaches onResponse (the caller checks it). */
    public static Call<V3SiteConfig> getSiteConfig(Map<String, String> options, Class<V3SiteConfig> cls) {
        return APIClient.create(Service.class).getSiteConfig(options);
    }
}
