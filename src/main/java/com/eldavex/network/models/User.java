package com.eldavex.network.models;

import com.eldavex.utils.KOIPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * A signed-in person with their roles. The current user is kept in preferences so that it
 * survives a restart; currentUser always holds what getCurrentUser returns.
 */
public class User {

    private static final String PREF_CURRENT_USER = "current_user";

    public static User currentUser;

    public Integer id;
    public String email;
    public String firstName;
    public String lastName;
    public List<Role> roles;
    public Role currentRole;
    public long lastAccessedAt;

    /** The signed-in user, restored from preferences after a restart; null when signed out. */
    public static User getCurrentUser() {
        if (currentUser == null) {
            currentUser = KOIPreference.get(PREF_CURRENT_USER, User.class);
        }
        return currentUser;
    }

    /** Makes the user current and stores it; null signs the user out of this store. */
    public static void setCurrentUser(User user) {
        currentUser = user;
        KOIPreference.put(PREF_CURRENT_USER, user);
        // The current player belongs to the previous user.
        Player.setCurrentPlayer(null);
    }

    /** The current user's athlete roles whose team is known. */
    public static List<Role> getAllAthleteRoles() {
        List<Role> result = new ArrayList<>();
        User user = getCurrentUser();
        if (user != null && user.roles != null) {
            for (Role role : user.roles) {
                if (role.isAthlete() && role.team != null) {
                    result.add(role);
                }
            }
        }
        return result;
    }

    public void updateLastAccessed() {
        lastAccessedAt = System.currentTimeMillis();
        if (this == currentUser) {
            KOIPreference.put(PREF_CURRENT_USER, this);
        }
    }

    /** "John Smith", or "J. Smith" when abbreviated. */
    public String getFullName(boolean abbreviated) {
        return formatName(firstName, lastName, abbreviated);
    }

    static String formatName(String first, String last, boolean abbreviated) {
        first = first == null ? "" : first.trim();
        last = last == null ? "" : last.trim();
        if (abbreviated && !first.isEmpty()) {
            first = first.charAt(0) + ".";
        }
        return (first + " " + last).trim();
    }
}
