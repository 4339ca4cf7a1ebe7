package com.eldavex.network.models;

/** OAuth token reply. A refused sign-in carries only error and error_description. */
public class Token {
    public String access_token;
    public String token_type;
    public Integer expires_in;
    public String refresh_token;
    public String error;
    public String error_description;
}
