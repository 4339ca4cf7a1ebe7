/*
 * Drives the app into one game's shot chart and checks it against known data: which markers the
 * arena view draws, how playlist filters narrow both the rows and the markers, and how a tapped
 * shot or row opens its popup and clip. Markers are read back by drawing the arena into a
 * throwaway Canvas whose drawCircle records the circle it is handed, located by turning fractions
 * of the source picture into view pixels at the current zoom. The arena field is set only by
 * openShotChart, so every marker helper must run after it. The second test also checks which tabs
 * a game opened from a push notification shows.
 */
package com.eldavex.athlete;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.eldavex.widgets.ArenaView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The shot chart and stats tabs of game 1001 (jerseys #1E3A8A home, #F5F5F5 away). */
@Config(qualifiers = "h1300dp")
public class ShotChartJobTest extends AppJobs {

    /**
     * Opaque ARGB forms of the jersey colours; they are compared directly with each marker Paint's
     * colour, so the alpha byte must stay FF.
     */
    private static final int HOME = 0xFF1E3A8A;
    private static final int AWAY = 0xFFF5F5F5;
    /**
     * Text of the one playlist row that survives both the made-in-overtime filter and the
     * player-plus-tag filter.
     */
    private static final String MAYA_OT = "Maya Reed game-winning layup, assist Casey Park";
    /**
     * Null until openShotChart runs, so at, marker and colour fail if called before it.
     */
    private ArenaView arena;

    /**
     * Signs in, opens the game by its date row and its shot chart tab, then keeps the arena view
     * for the marker helpers.
     */
    private void openShotChart() {
        signIn("maya@example.com", "hawks123");
        phone.tap("Mar 8, 2025");
        phone.tap("Shot chart");
        arena = (ArenaView) phone.find("arena");
    }

    /**
     * Takes fractions of the source picture, so 0.5 on a 1000-pixel-wide source becomes source x
     * 500; sourceToViewCoord then applies the current scale and centre, which keeps the helpers
     * valid after a zoom.
     */
    private PointF at(double x, double y) {
        return arena.sourceToViewCoord((float) (x * arena.getSWidth()), (float) (y * arena.getSHeight()));
    }

    /** The colour of the round marker drawn at (x, y) of the picture (0 for none), and its radius. */
    private int[] marker(double x, double y) {
        // Computed before drawing so the comparison uses the same zoom the draw call will use.
        PointF v = at(x, y);
        // Slot 0 holds the colour and slot 1 the radius; an array because the anonymous Canvas can
        // only write into an effectively final local.
        int[] found = {0, 0};
        // The override never calls super, so circles are recorded but not painted; every other
        // drawing call reaches the bitmap as usual.
        arena.draw(new Canvas(Bitmap.createBitmap(arena.getWidth(), arena.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // Only the first circle whose centre lies within one pixel of the point on both
                // axes counts; a circle with colour 0 leaves slot 0 at 0, so a later circle at the
                // same spot could still be taken.
                if (found[0] == 0 && Math.abs(cx - v.x) < 1 && Math.abs(cy - v.y) < 1) {
                    found[0] = paint.getColor();
                    // The radius is truncated to an int; the selection check only compares two
                    // radii.
                    found[1] = (int) radius;
                }
            }
        });
        // Stays {0, 0} when nothing is drawn at the point, as for a filtered-out shot.
        return found;
    }

    /**
     * 0 means no marker there, which is how the tests assert that a shot is hidden.
     */
    private int colour(double x, double y) {
        return marker(x, y)[0];
    }

    @Test
    public void filterHidesTheRightShotsAndNarrowsThePlaylist() {
        openShotChart();
        assertEquals(HOME, colour(0.22, 0.4));
        assertEquals(AWAY, colour(0.62, 0.1));
        assertEquals(10, rows().size());

        // The first row lists the active filter values one per line; only the home shot at (0.07,
        // 0.47) is left drawn.
        filter("shots_select", "Made", "Done", "periods_select", "OT", "Done", "Done");
        assertEquals(Arrays.asList("Made\nOT", MAYA_OT), rows());
        assertEquals(0, colour(0.22, 0.4));
        assertEquals(HOME, colour(0.07, 0.47));

        // Reset clears the made and overtime choices before the player filters are chosen.
        filter("Reset", "players_select", "M. Reed", "Done", "opposing_players_select", "I. Cole", "Done", "Done");
        assertEquals(7, rows().size());
        // Adding a tag narrows the seven rows to three, and the away marker at (0.62, 0.1)
        // disappears.
        filter("tags_select", "Highlight", "Done", "Done");
        assertEquals(Arrays.asList("M. Reed\nI. Cole\nHighlight", "Maya Reed pull-up jumper, assist Casey Park",
                "Maya Reed steal and fast-break layup", MAYA_OT), rows());
        assertEquals(0, colour(0.62, 0.1));

        // Confirming the team with Cancel brings the playlist back to all 10 rows; the same choice
        // with Done leaves 5.
        filter("teams_select", "Lakeside Lions", "Done", "Cancel");
        assertEquals(10, rows().size());
        filter("teams_select", "Lakeside Lions", "Done", "Done");
        assertEquals(5, rows().size());
        assertEquals(0, colour(0.22, 0.4));
        // The header action drops the filter: all 10 rows return and the hidden home marker is
        // drawn again.
        phone.tap("playlist_header_action");
        assertEquals(10, rows().size());
        assertEquals(HOME, colour(0.22, 0.4));
    }

    @Test
    public void aShotOrItsRowOpensItsPopupAndClipAndTabsFollowTheData() throws Exception {
        openShotChart();
        PointF mia = at(0.93, 0.52);
        // The tap lands 4 pixels right of and 3 pixels above the marker's centre, so the hit test
        // has to accept a touch near the marker, not only on it.
        phone.tapAt("arena", mia.x + 4, mia.y - 3);
        // Each entry is a view's id name and text, as Phone.texts reports the topmost window.
        assertEquals(Arrays.asList("period: Q2", "play_num: 5", "description: Mia Stone layup, assist Ivy Cole",
                "player: #14 M. Stone"), phone.texts());
        phone.tap("play");
        assertTrue(phone.isPlaying(clip(100105)));
        phone.back();

        // Zoomed in, choosing a row zooms out and selects (enlarges) its shot
        arena.setScaleAndCenter(arena.getMaxScale(), new PointF(0, 0));
        // Lets the zoom take effect before the row is tapped.
        phone.settle();
        phone.tap("Ivy Cole three-pointer");
        phone.settle(800); // the 500 ms zoom-out, then the tap delayed by 510 ms
        // A slow last frame leaves the tap (at 510 ms) to end the zoom-out a step short of the minimum
        assertEquals(arena.getMinScale(), arena.getScale(), 0.05);
        assertTrue(phone.texts().contains("description: Ivy Cole three-pointer"));
        // The chosen row's shot is drawn with a larger radius than the unselected shot tapped
        // earlier.
        assertTrue(marker(0.62, 0.1)[1] > marker(0.93, 0.52)[1]);
        phone.back();

        phone.tap("Stats");
        assertShown("M. Reed #23");
        assertShown("PTS");
        phone.closeAll();

        // Stats without shots: no shot chart tab
        phone.push("1006");
        // Phone.push delivers a data message for game 1006; tapping its notification opens a game
        // that has stats but no shots.
        phone.tapNotification();
        assertNotShown("Shot chart");
        phone.tap("Stats");
        assertShown("M. Reed #23");
        phone.closeAll();
        // This game opens on a page showing when it was played, without a Video entry.
        phone.push("1100");
        phone.tapNotification();
        assertShown("Played on Feb 20, 2025");
        assertNotShown("Video");
    }
}
