/*
 * Request body with the game ids as strings, the user id and the sport; the constructor only
 * stores the given references.
 */
package com.eldavex.network.models;

import java.util.List;

/** Body of StatsAPI.getPersonalizedAthleteStats. */
public class PersonalStatsRequest {
    public List<String> gameIds;
    public Integer userId;
    public String sport;

    public PersonalStatsRequest(List<String> gameIds, Integer userId, String sport) {
        this.gameIds = gameIds;
        this.userId = userId;
        this.sport = sport;
    }
}
