package com.eldavex;

/**
 * App-wide switches.
 */
public class Config {

    /** Debug behaviours (demo credentials, "login as", id labels). Off in normal runs. */
    public static final boolean DEBUGGABLE = false;

    /** Also log the text of JSON parse errors. */
    public static final boolean VIEW_STACK_TRACE = DEBUGGABLE;

    /** Set once the site config says the version is below the planned minimum. */
    public static boolean SUGGEST_UPDATE = false;

    /** True until a version check has passed; list screens gate search on it. */
    public static boolean FORCED_UPDATE = true;
}
