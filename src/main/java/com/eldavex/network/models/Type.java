package com.eldavex.network.models;

/** Body of a password reset request; type 1 = reset by e-mail. */
public class Type {
    public int type;
}
