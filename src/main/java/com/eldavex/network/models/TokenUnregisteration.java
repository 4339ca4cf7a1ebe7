package com.eldavex.network.models;

import java.util.Map;

/** Reply to a push-token removal: {"meta":{"success":true}}. */
public class TokenUnregisteration {
    public Map<String, Boolean> meta;
}
