package com.eldavex.athlete;

import com.eldavex.athlete.pages.ReelActivity;
import com.eldavex.athlete.pages.ReelListActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Add plays to a reel, tag plays, from the film screen's action menu. A tall phone shows the whole playlist. */
@Config(qualifiers = "h1300dp")
public class BulkJobsTest extends AppJobs {

    private List<String> playlist() {
        List<String> rows = new ArrayList<>();
        for (String t : phone.texts()) {
            if (t.startsWith("play_title: ")) {
                // 12 is the length of "play_title: ", so only the title is kept.
                rows.add(t.substring(12));
            }
        }
        return rows;
    }

    @Test
    public void addsTwoCheckedPlaysToAReelAndTheOpenReelsHomeHasThem() throws Exception {
        signIn("maya@example.com", "hawks123");
        phone.up();
        phone.tap("Reels");
        // The film screen opens over the reels home from a notice
        phone.push("1001");
        phone.tapNotification();
        phone.tap("fab_menu");
        phone.tap("fab_add_to_reel");
        phone.tap("bulk_save");
        // Saving with nothing checked is refused with a toast.
        assertEquals(string(R.string.bulk_no_play_checked), phone.toast());
        // A checked play followed by cancel closes the picker; the later server check lists this
        // play's id only once.
        phone.tap("Play 1");
        phone.tap("bulk_cancel");
        assertNotShown(string(R.string.bulk_add_to_reel_title));

        phone.tap("fab_menu");
        phone.tap("fab_add_to_reel");
        phone.tap("Play 2");
        phone.tap("Play 4");
        phone.tap("bulk_save");
        // Only her own reels take plays, not those shared with her
        assertShown("Lacrosse Goals");
        assertNotShown("Eagles Scoring");
        phone.tap("Maya - Best of the Season");
        assertEquals(string(R.string.bulk_added_to_reel, "Maya - Best of the Season"), phone.toast());
        assertNotShown(string(R.string.bulk_add_to_reel_title));
        // The two checked plays come after the reel's three existing ids, and comparing the JSON
        // text also checks their order.
        assertEquals("[\"100101\",\"100103\",\"100112\",\"100102\",\"100104\"]", serverRow("reels", 1).get("plays").toString());

        phone.back();
        // Going back from the film screen lands on the reels home it was opened over.
        assertTrue(phone.screen(), phone.top() instanceof ReelListActivity);
        phone.tap("Maya - Best of the Season");
        assertTrue(phone.screen(), phone.top() instanceof ReelActivity);
        // The reel screen lists plays in a different order from the ids stored on the server, so
        // this check uses the titles as shown.
        assertEquals(Arrays.asList("Play 1", "Play 2", "Play 3", "Play 4", "Play 5"), playlist());
    }

    @Test
    public void tagsTwoCheckedPlaysAndTheTagFilterFindsThem() {
        signIn("maya@example.com", "hawks123");
        phone.tap("Mar 8, 2025");
        phone.tap("fab_menu");
        phone.tap("fab_tag");
        phone.tap("Play 2");
        phone.tap("Play 4");
        phone.tap("bulk_save");
        phone.tap("Film Review");
        // button1 is the dialog's positive button, which confirms the chosen tag.
        phone.tap("button1");
        assertEquals(string(R.string.bulk_tags_saved), phone.toast());
        assertNotShown(string(R.string.bulk_tag_title));

        phone.tap("fab_menu");
        phone.tap("fab_filter");
        // The tag filter then lists only plays that carry the tag.
        phone.tap("Custom Tags");
        phone.tap("Film Review");
        // Play 8 had the tag already
        assertEquals(Arrays.asList("Play 2", "Play 4", "Play 8"), playlist());
    }
}
