/*
 * A JSON:API "teams" resource holding only its id and name.
 */
package com.eldavex.network.models;

import com.github.jasminb.jsonapi.annotations.Id;
import com.github.jasminb.jsonapi.annotations.Type;

@Type("teams")
public class V3Team {
    @Id
    public String id;
    public String name;
}
