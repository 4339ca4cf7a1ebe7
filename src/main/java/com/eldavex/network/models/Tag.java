/*
 * Plain id and name pair, listed in a TagSet.
 */
package com.eldavex.network.models;

public class Tag {
    public Integer id;
    public String name;
}
