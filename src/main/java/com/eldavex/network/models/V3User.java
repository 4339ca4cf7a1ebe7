/*
 * A JSON:API "users" resource whose first and last names User.formatName turns into a full or
 * abbreviated display name.
 */
package com.eldavex.network.models;

import com.github.jasminb.jsonapi.annotations.Id;
import com.github.jasminb.jsonapi.annotations.Type;

@Type("users")
public class V3User {
    @Id
    public String id;
    public String firstName;
    public String lastName;

    /** "John Smith", or "J. Smith" when abbreviated. */
    public String getFullName(boolean abbreviated) {
        return User.formatName(firstName, lastName, abbreviated);
    }
}
