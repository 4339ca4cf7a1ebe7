/*
 * A JSON:API "shares" resource with flags for whether the breakdown and telestrations are shared.
 * It also holds the user or team shared with and the breakdown, each read as a related resource.
 */
package com.eldavex.network.models;

import com.github.jasminb.jsonapi.annotations.Id;
import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;

/** Who a game is shared with, and what. */
@Type("shares")
public class V3Share {
    @Id
    public String id;
    public boolean isBreakdownShared;
    public boolean isTelestrationsShared;

    @Relationship("sharedWithUser")
    public V3User sharedWithUser;
    @Relationship("sharedWithTeam")
    public V3Team sharedWithTeam;
    @Relationship("breakdown")
    public V3Breakdown breakdown;
}
