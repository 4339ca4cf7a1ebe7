package com.eldavex.network.models;

import com.eldavex.utils.internal.Permissioned;

import java.util.List;

/** A highlight reel. Stored whole in preferences under "selected_reel". */
public class Reel implements Permissioned {
    public Integer id;
    public String name;
    /** ISO time, "2017-02-03T10:00:00Z"; sorts as text. */
    public String updatedAt;
    public Integer uploaderUserId;
    public Integer uploaderTeamId;
    /** Sum of Permissioned.KOIPermissionOption values the signed-in user has. */
    public int permissions;
    /** Play ids as strings. */
    public List<String> plays;
    public List<Telestration> telestrations;
    public List<Share> shares;

    public boolean isOwnedByUser(User user) {
        return user != null && uploaderUserId != null && uploaderUserId.equals(user.id);
    }

    public boolean isOwnedByTeam(Team team) {
        return team != null && uploaderTeamId != null && uploaderTeamId.equals(team.id);
    }

    public Share getShare(Role role) {
        return Share.forRole(shares, role);
    }

    @Override
    public boolean hasPermissionsForOption(int optionValue, User user) {
        return Game.hasPermission(this, permissions, optionValue);
    }
}
