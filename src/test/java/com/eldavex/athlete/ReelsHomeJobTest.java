/*
 * Lists reels on the reels home newest first, each with its source line. It then shares the first
 * reel with a person by e-mail and with a team, and reopens the share sheet to see both shares
 * kept. The list check keeps only the title and source texts, in screen order.
 */
package com.eldavex.athlete;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

/** Job 6: the reels home lists reels newest first with their source, and shares them. */
@Config(qualifiers = "h900dp")
public class ReelsHomeJobTest extends AppJobs {

    @Test
    public void reelsNewestFirstSharedWithAPersonAndATeam() {
        signIn("maya@example.com", "hawks123");
        phone.up();
        phone.tap("Reels");
        // Title and source pairs alternate, so the order of the pairs is the newest-first order of
        // the reels.
        assertEquals(Arrays.asList("title: Lacrosse Goals", "source: Created by M. Reed",
                "title: Maya - Best of the Season", "source: Created by M. Reed",
                "title: Hawks Defense", "source: Created by S. Ortiz",
                "title: Eagles Scoring", "source: Shared by J. Lee"),
                phone.texts().stream().filter(t -> t.startsWith("title: ") || t.startsWith("source: "))
                        .collect(Collectors.toList()));

        // share opens the sheet for the first listed reel, which has no shares yet.
        phone.tap("share");
        assertShown("This reel is not shared yet.");
        phone.type("share_email", "nobody@example.com");
        phone.tap("share_send");
        // An address with no account is refused with a toast and is not added to the list.
        assertEquals("No user has that e-mail address.", phone.toast());
        phone.type("share_email", "jordan@example.com");
        phone.tap("share_send");
        // A known address joins the share list as a text1 entry.
        assertShown("text1: jordan@example.com");

        phone.tap("share_team");
        phone.tap("Northside Hawks Lacrosse");
        assertEquals("Shared with Northside Hawks Lacrosse", phone.toast());

        // the server kept both shares
        phone.tap("share");
        assertShown("text1: jordan@example.com");
        assertShown("text1: Team Northside Hawks Lacrosse");
        // The refused address must not have been stored.
        assertNotShown("nobody@example.com");
    }
}
