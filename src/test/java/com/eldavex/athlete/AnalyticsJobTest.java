package com.eldavex.athlete;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 7: player analytics per team, season and game type; reloaded when the role changes. */
@Config(qualifiers = "h900dp")
public class AnalyticsJobTest extends AppJobs {

    @Test
    public void tablesPerTeamAndSeasonFilteredAndReloadedOnRoleSwitch() {
        signIn("maya@example.com", "hawks123");
        phone.up();
        phone.tap("Analytics");
        assertEquals("Northside Hawks", phone.title());
        assertShown("Aug 2024 - Jul 2025 | All games");
        assertCell("21"); // games played

        // A null team skips both the team and season spinners, so only the game type changes.
        filter(null, null, "Non-conference");
        assertShown("Aug 2024 - Jul 2025 | Non-conference");
        assertCell("10");
        phone.swipeLeft("analytics_table_tabs"); // the last tab is off the screen
        phone.tap("Playoffs");
        assertShown("No stats for this table yet.");

        filter("Westfield Wolves", "Aug 2023 - Jul 2024", "All games");
        assertEquals("Westfield Wolves", phone.title());
        phone.tap("Game Log");
        assertCell("2024-01-12 Lakeside Lions");

        phone.up();
        phone.tap("Switch to Northside Hawks Lacrosse");
        assertEquals("Northside Hawks", phone.title());
        assertShown("Aug 2024 - Jul 2025 | All games");
        phone.menu("menu_filter");
        phone.tap("season_spinner");
        // The spinner's dropdown rows carry the id text1, so this counts the season entries; the
        // screen dump is printed on failure.
        assertEquals(phone.screen(), 2, phone.texts().stream().filter(t -> t.startsWith("text1: Aug 20")).count());
    }

    @Test
    public void aTeamWithoutSeasonsOrWhoseLeagueFailsLeavesTheOtherTeamsTables() {
        signIn("maya@example.com", "hawks123");
        // The basketball league has no seasons yet: the lacrosse team's tables show
        JsonObject basketball = serverRow("leagues", 10);
        // The removed seasons are kept so they can be restored; the row is the server's own
        // object, so edits take effect with no save step.
        JsonElement seasons = basketball.remove("seasons");
        basketball.add("seasons", new JsonArray());
        phone.up();
        phone.tap("Analytics");
        assertEquals("Northside Hawks Lacrosse", phone.title());
        assertNotShown(string(R.string.analytics_network_error));

        // The basketball league can't be had at all
        basketball.add("seasons", seasons);
        server.table("leagues").remove(basketball);
        // Leaving and reopening the screen makes it load its data again.
        phone.back();
        phone.up();
        phone.tap("Analytics");
        assertEquals("Northside Hawks Lacrosse", phone.title());
        assertNotShown(string(R.string.analytics_network_error));
    }

    private void filter(String team, String season, String gameType) {
        phone.menu("menu_filter");
        // A season is picked only together with a team.
        if (team != null) {
            phone.choose("team_spinner", team);
            phone.choose("season_spinner", season);
        }
        phone.choose("game_type_spinner", gameType);
        phone.tap("Done");
    }

    private void assertCell(String text) {
        // Table cells have no view id, so texts() lists them with the "-: " prefix, and the match
        // must be the whole cell text.
        assertTrue(phone.screen(), phone.texts().contains("-: " + text));
    }
}
