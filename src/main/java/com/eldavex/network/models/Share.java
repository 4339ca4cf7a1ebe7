package com.eldavex.network.models;

/** A film or reel shared by userId with the team teamId. */
public class Share {
    public Integer userId;
    public Integer teamId;
    /** The person shared with (by e-mail); null for a team share. */
    public String email;

    static Share forRole(java.util.List<Share> shares, Role role) {
        if (shares != null && role != null) {
            for (Share share : shares) {
                if (share.teamId != null && share.teamId.equals(role.teamId)) {
                    return share;
                }
            }
        }
        return null;
    }
}
