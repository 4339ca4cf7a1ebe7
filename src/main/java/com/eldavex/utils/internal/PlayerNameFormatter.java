package com.eldavex.utils.internal;

import com.eldavex.network.models.Game;
import com.eldavex.network.models.Player;
import com.eldavex.network.models.Roster;

/** Player labels for film screens. */
public class PlayerNameFormatter {

    private static final PlayerNameFormatter INSTANCE = new PlayerNameFormatter();

    public static PlayerNameFormatter getInstance() {
        return INSTANCE;
    }

    /** "#23 J. Smith" with the jersey number from the game's rosters; just the name when unknown; "" for no player. */
    public String getNameWithJerseyNumber(Player player, Game game) {
        if (player == null) {
            return "";
        }
        String name = player.getFullNameFormattedFirstInitial();
        String number = null;
        if (game != null && game.rosters != null) {
            for (Roster roster : game.rosters.values()) {
                if (roster != null && roster.playerInfo != null && number == null) {
                    number = roster.playerInfo.get(String.valueOf(player.id));
                }
            }
        }
        return number == null || number.isEmpty() ? name : "#" + number + " " + name;
    }
}
