/*
 * Team model; Sport prefers the saved league sport over sportId.
 */
package com.eldavex.network.models;

public class Team {
    public Integer id;
    public String name;
    public String gender;
    public Integer sportId;
    public Integer leagueId;
    public Roster roster;
}
