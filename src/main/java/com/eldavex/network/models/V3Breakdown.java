package com.eldavex.network.models;

import com.github.jasminb.jsonapi.annotations.Id;
import com.github.jasminb.jsonapi.annotations.Type;

/** status: a Game.KOIGameIndexStatus ordinal; deletedAt set once deleted. */
@Type("breakdowns")
public class V3Breakdown {
    @Id
    public String id;
    public Integer status;
    public String deletedAt;
}
