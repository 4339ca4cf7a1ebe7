package com.eldavex.network.models;

public class Player {

    private static Player sCurrentPlayer;

    public Integer id;
    public Integer userId;
    public String firstName;
    public String lastName;

    /** "J. Smith" */
    public String getFullNameFormattedFirstInitial() {
        return User.formatName(firstName, lastName, true);
    }

    /** The current user's player on the current role's roster, once found. */
    public static Player getCurrentPlayer() {
        return sCurrentPlayer;
    }

    public static void setCurrentPlayer(Player player) {
        sCurrentPlayer = player;
    }
}
