package com.eldavex.managers;

import com.eldavex.network.models.CustomTag;
import com.eldavex.network.models.Game;
import com.eldavex.network.models.Play;
import com.eldavex.network.models.Player;
import com.eldavex.network.models.Tag;
import com.eldavex.network.models.Team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the film screen loaded for one game: its tags, the team's custom tags, both rosters'
 * players, the game with its plays, and both teams. Lookups take the id in string form and give
 * null for an unknown id.
 */
public class PlayManager {

    private final Map<String, Tag> mTags = new HashMap<>();
    private final ArrayList<CustomTag> mCustomTags = new ArrayList<>();
    private final Map<String, Player> mPlayers = new HashMap<>();
    private final List<Game> mGames = new ArrayList<>();
    private final Map<String, Play> mPlays = new HashMap<>();
    private final Map<String, Team> mTeams = new HashMap<>();

    public void addTags(List<Tag> tags) {
        if (tags != null) {
            for (Tag tag : tags) {
                mTags.put(String.valueOf(tag.id), tag);
            }
        }
    }

    public void addCustomTags(List<CustomTag> customTags) {
        if (customTags != null) {
            mCustomTags.addAll(customTags);
        }
    }

    public void addPlayers(List<Player> players) {
        if (players != null) {
            for (Player player : players) {
                mPlayers.put(String.valueOf(player.id), player);
            }
        }
    }

    public void addGame(List<Game> games) {
        for (Game game : games) {
            mGames.add(game);
            if (game.plays != null) {
                for (Play play : game.plays) {
                    mPlays.put(String.valueOf(play.id), play);
                }
            }
        }
    }

    public void addTeam(List<Team> teams) {
        for (Team team : teams) {
            mTeams.put(String.valueOf(team.id), team);
        }
    }

    /** The team's custom tags (never null). */
    public ArrayList<CustomTag> getCustomTags() {
        return mCustomTags;
    }

    /** The game (the first one added), or null. */
    public Game getGame() {
        return mGames.isEmpty() ? null : mGames.get(0);
    }

    /** The game's plays in their order (never null). */
    public List<Play> getPlays() {
        Game game = getGame();
        return game != null && game.plays != null ? game.plays : new ArrayList<Play>();
    }

    public Play getPlay(String playId) {
        return mPlays.get(playId);
    }

    public Player getPlayer(String playerId) {
        return mPlayers.get(playerId);
    }

    public Tag getTag(String tagId) {
        return mTags.get(tagId);
    }

    public Team getTeam(String teamId) {
        return mTeams.get(teamId);
    }
}
