/*
 * Opens a reel from the reels home and from reel search, and checks that its plays are labelled,
 * paged and played in the reel's stored order. Before sign-in, reel 1 is given a play list whose
 * first entry is not the earliest play. The pager index, the Play N labels and the playing clip
 * can then be checked against that list.
 */
package com.eldavex.athlete;

import android.support.v4.view.ViewPager;

import com.eldavex.athlete.pages.ReelActivity;
import com.google.gson.JsonArray;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Open a reel from the reels home and from reel search, and play through it. */
public class ReelJobsTest extends AppJobs {

    @Test
    public void opensAReelFromTheReelsHomeOrSearchAndPlaysThroughItInItsOrder() {
        // Maya's reel in an order other than the plays' own
        JsonArray plays = new JsonArray();
        plays.add("100112");
        plays.add("100101");
        plays.add("100103");
        // Replaces reel 1's plays on the server. The reel screen must number them in this list's
        // order, starting from Play 1.
        serverRow("reels", 1).add("plays", plays);
        signIn("maya@example.com", "hawks123");
        phone.up();
        phone.tap("Reels");
        phone.tap("Maya - Best of the Season");
        assertTrue(phone.screen(), phone.top() instanceof ReelActivity);
        assertEquals("Maya - Best of the Season", phone.title());
        // Three entries give a Play 3 label, and the first entry's clip plays on open.
        assertShown("Play 3");
        assertTrue(phone.isPlaying(clip(100112)));

        // Play 2 is pager index 1 and plays the second clip in the list.
        phone.tap("Play 2");
        ViewPager pager = (ViewPager) phone.find("pager");
        assertEquals(1, pager.getCurrentItem());
        assertTrue(phone.isPlaying(clip(100101)));
        assertFalse(phone.isPlaying(clip(100112)));
        phone.swipeLeft("pager");
        assertEquals(2, pager.getCurrentItem());
        assertTrue(phone.isPlaying(clip(100103)));
        phone.back();

        // Jordan's reel, shared with her team, found by name
        phone.menu("menu_search");
        // The eagles search must list only the matching reel.
        phone.search("eagles");
        assertNotShown("Maya - Best of the Season");
        phone.tap("Eagles Scoring");
        assertEquals("Eagles Scoring", phone.title());
        assertShown("Play 2");
        // The other team's reel opens with its own first clip playing.
        assertTrue(phone.isPlaying(clip(200101)));
    }
}
