/*
 * Searches film from the film home and reels from the reels home through the search action,
 * checking the result list or the no-results message. search opens the action and submits the
 * query.
 */
package com.eldavex.athlete;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: film search and reel search from their screens' search action. */
@Config(qualifiers = "h900dp")
public class SearchJobTest extends AppJobs {

    @Test
    public void searchListsMatchesOrNoResults() {
        signIn("maya@example.com", "hawks123");
        search("LIONS");
        // The results screen is titled with the query exactly as typed.
        assertEquals("LIONS", phone.title());
        // every game listed has the Lakeside Lions on one side
        List<String> teams = phone.texts().stream()
                .filter(t -> t.startsWith("home_team: ") || t.startsWith("away_team: ")).collect(Collectors.toList());
        // At least four team texts means at least two games were listed.
        assertTrue(phone.screen(), teams.size() >= 4);
        // Assumes each game adds its home text and then its away text, so each step of two reads
        // one game.
        for (int i = 0; i < teams.size(); i += 2) {
            assertTrue(teams.get(i) + teams.get(i + 1), (teams.get(i) + teams.get(i + 1)).contains("Lakeside Lions"));
        }
        phone.back();
        search("zebras");
        assertShown("NO RESULTS FOUND");
        assertShown("No game matches your search.");
        phone.back();

        phone.up();
        phone.tap("Reels");
        search("hawks");
        // The reel search must match by name, so reels without the word are left out.
        assertShown("Hawks Defense");
        assertNotShown("Maya - Best of the Season");
        assertNotShown("Lacrosse Goals");
        phone.back();
        search("zebras");
        assertShown("No reel matches your search.");
    }

    private void search(String query) {
        phone.menu("menu_search");
        phone.search(query);
    }
}
