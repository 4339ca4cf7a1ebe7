/*
 * A "site-configs" resource whose JsonProperty names bind the wire attributes minimumVersion and
 * plannedForceUpgradeVersion to the m-prefixed fields.
 */
package com.eldavex.network.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.jasminb.jsonapi.annotations.Id;
import com.github.jasminb.jsonapi.annotations.Type;

/** The app's version limits ("site-configs", one per client id). */
@Type("site-configs")
public class V3SiteConfig {
    @Id
    public String id;
    @JsonProperty("minimumVersion")
    public String mMinimumVersion;
    @JsonProperty("plannedForceUpgradeVersion")
    public String mPlannedForceUpgradeVersion;
}
