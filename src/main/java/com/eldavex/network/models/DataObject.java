/*
 * Holds a resource type and its string attributes; RequestObject wraps it as its data field.
 */
package com.eldavex.network.models;

import java.util.HashMap;

/** {"type": ..., "attributes": {...}} */
public class DataObject {
    public String type;
    public HashMap<String, String> attributes;

    public DataObject(String type, HashMap<String, String> attributes) {
        this.type = type;
        this.attributes = attributes;
    }
}
