/*
 * A JSON:API "games" resource holding the date played, sport id, team names and scores. Its videos
 * come from the "videos" relationship as V3Video objects.
 */
package com.eldavex.network.models;

import com.github.jasminb.jsonapi.annotations.Id;
import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;

import java.util.List;

@Type("games")
public class V3Game {
    @Id
    public String id;
    public String datePlayed;
    public Integer sportId;
    public String homeTeamName;
    public String awayTeamName;
    public Integer homeTeamScore;
    public Integer awayTeamScore;

    @Relationship("videos")
    public List<V3Video> videos;
}
