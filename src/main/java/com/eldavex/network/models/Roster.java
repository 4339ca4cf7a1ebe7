package com.eldavex.network.models;

import com.eldavex.utils.internal.PlayerNameFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** A team's roster (on a team, or one team's roster in a game). */
public class Roster {
    public Integer id;
    /** Player id (as a string) to jersey number. */
    public Map<String, String> playerInfo;
    /** Filled on the client from PlayersAPI. */
    public List<Player> players;

    /** The players ordered by last name, then first name. */
    public List<Player> getSortedPlayers() {
        List<Player> sorted = players == null ? new ArrayList<Player>() : new ArrayList<>(players);
        Collections.sort(sorted, new Comparator<Player>() {
            @Override
            public int compare(Player lhs, Player rhs) {
                int c = String.valueOf(lhs.lastName).compareToIgnoreCase(String.valueOf(rhs.lastName));
                return c != 0 ? c : String.valueOf(lhs.firstName).compareToIgnoreCase(String.valueOf(rhs.firstName));
            }
        });
        return sorted;
    }

    /** Labels in the order of getSortedPlayers. */
    public List<String> getSortedPlayerNames(Game game) {
        List<String> names = new ArrayList<>();
        for (Player player : getSortedPlayers()) {
            names.add(PlayerNameFormatter.getInstance().getNameWithJerseyNumber(player, game));
        }
        return names;
    }

    /** Ids in the order of getSortedPlayers. */
    public List<Integer> getSortedPlayerIds() {
        List<Integer> ids = new ArrayList<>();
        for (Player player : getSortedPlayers()) {
            ids.add(player.id);
        }
        return ids;
    }
}
