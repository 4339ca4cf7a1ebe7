/*
 * A JSON:API "film-exchanges" resource read into a public id and name.
 */
package com.eldavex.network.models;

import com.github.jasminb.jsonapi.annotations.Id;
import com.github.jasminb.jsonapi.annotations.Type;

@Type("film-exchanges")
public class V3FilmExchange {
    @Id
    public String id;
    public String name;
}
