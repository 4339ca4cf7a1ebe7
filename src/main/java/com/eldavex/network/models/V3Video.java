/*
 * A JSON:API "videos" resource with an id, a numeric status and a thumbnail string.
 */
package com.eldavex.network.models;

import com.github.jasminb.jsonapi.annotations.Id;
import com.github.jasminb.jsonapi.annotations.Type;

/** status: 2 processing, 4 ready, 8 failed. */
@Type("videos")
public class V3Video {
    @Id
    public String id;
    public Integer status;
    public String thumbnail;
}
