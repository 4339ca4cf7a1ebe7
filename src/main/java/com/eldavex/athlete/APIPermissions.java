package com.eldavex.athlete;

import com.eldavex.network.models.Role;
import com.eldavex.network.models.User;

import java.util.ArrayList;
import java.util.List;

/** The ids that scope what the service returns for the signed-in user. */
public class APIPermissions {

    /** The ids of the current user's roles; empty when nobody is signed in. */
    public Integer[] getRoleIds() {
        List<Integer> ids = new ArrayList<>();
        User user = User.getCurrentUser();
        if (user != null && user.roles != null) {
            for (Role role : user.roles) {
                if (role.id != null) {
                    ids.add(role.id);
                }
            }
        }
        return ids.toArray(new Integer[0]);
    }
}
