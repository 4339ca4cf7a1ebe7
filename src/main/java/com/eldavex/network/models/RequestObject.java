/*
 * Wraps one DataObject under data to form a request body.
 */
package com.eldavex.network.models;

/** {"data": DataObject} */
public class RequestObject {
    public DataObject data;

    public RequestObject(DataObject data) {
        this.data = data;
    }
}
