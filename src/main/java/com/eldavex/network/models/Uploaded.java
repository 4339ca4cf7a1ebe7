package com.eldavex.network.models;

import com.eldavex.utils.internal.Permissioned;
import com.eldavex.utils.internal.PermissionsCache;

import java.util.List;

/** What a game and a reel share: who uploaded it, whom it is shared with, what the user may do. */
public abstract class Uploaded implements Permissioned {
    public Integer uploaderTeamId;
    public Integer uploaderUserId;
    /** Sum of Permissioned.KOIPermissionOption values the signed-in user has. */
    public int permissions;
    public List<Share> shares;

    public boolean isOwnedByUser(User user) {
        return user != null && uploaderUserId != null && uploaderUserId.equals(user.id);
    }

    public boolean isOwnedByTeam(Team team) {
        return team != null && uploaderTeamId != null && uploaderTeamId.equals(team.id);
    }

    /** The share that brought it to the role's team, or null. */
    public Share getShare(Role role) {
        return Share.forRole(shares, role);
    }

    @Override
    public boolean hasPermissionsForOption(int optionValue, User user) {
        PermissionsCache cache = PermissionsCache.getPermissionCache();
        Boolean allowed = cache.getPermission(this, optionValue);
        if (allowed == null) {
            allowed = (permissions & optionValue) != 0;
            cache.putPermission(this, optionValue, allowed);
        }
        return allowed;
    }
}
