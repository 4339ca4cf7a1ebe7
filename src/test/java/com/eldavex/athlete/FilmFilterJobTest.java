/*
 * Walks the video filter of one game's film screen, opening it with the inherited filter helper
 * and reading the playlist with rows(). When a filter is active, the first entry of rows() is a
 * header naming that filter. The steps go from a category to a sub filter, then to a team, a
 * player or a tag, and each result is compared with the expected play titles.
 */
package com.eldavex.athlete;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The video filter of game 1001's playlist (the server picks the plays). */
@Config(qualifiers = "h1300dp")
public class FilmFilterJobTest extends AppJobs {

    @Test
    public void categoryThenPlayThenTeamOrPlayerOrTagNarrowsThePlaylist() {
        signIn("maya@example.com", "hawks123");
        phone.tap("Mar 8, 2025");

        // Only categories of types 1, 2 and 4; sub filters indented; a filter without players offers teams only
        filter("Offense", "Fast Break");
        assertShown("Teams");
        assertNotShown("Northside Hawks players");
        phone.tap("Previous");
        assertNotShown("Lineups");
        phone.tap("Offense");
        assertShown("    Missed Shots");
        phone.tap("    Made Shots");
        phone.tap("Northside Hawks");
        // The header joins the sub filter and the team, followed by the matching plays.
        assertEquals(Arrays.asList("Made Shots: Northside Hawks", "Play 1", "Play 3", "Play 6", "Play 8", "Play 12"), rows());
        phone.tap("All plays");
        assertEquals(12, rows().size());

        filter("Players");
        assertNotShown("Teams");
        phone.tap("#30 I. Cole");
        assertEquals(Arrays.asList("Play: #30 I. Cole", "Play 5", "Play 11"), rows());
        // Back closes the player filter, and the full list returns.
        phone.back();
        assertEquals(12, rows().size());

        filter("Custom Tags");
        // Typing narrows the tag list to names containing the text, and search_clear brings every
        // tag back.
        phone.type("search_tag", "fi");
        assertShown("Film Review");
        assertNotShown("Highlight");
        phone.tap("search_clear");
        assertShown("Great Effort");
        phone.tap("Highlight");
        assertEquals(Arrays.asList("Tag: Highlight", "Play 1", "Play 3", "Play 12"), rows());

        // Cancelling the dialog keeps the tag filter in place: the header plus three plays gives
        // four rows.
        filter("Cancel");
        assertNull(phone.dialog());
        assertEquals(4, rows().size());
    }
}
