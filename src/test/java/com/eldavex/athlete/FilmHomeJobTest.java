/*
 * Drives the signed-in film home on a simulated phone against a test server whose JSON tables each
 * test edits before or during the run. Edits to the site config trigger the forced-update block or
 * a failed version check. The tests then check each game row, filtering by the action-bar spinner,
 * paging by scrolling to the end, the suggested-update card and pull-to-refresh. The helpers below
 * find a row from any text inside it and read its child views, so assertions apply to one row
 * rather than the whole screen.
 */
package com.eldavex.athlete;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The film home's version check, filter, rows, paging and refresh. */
@Config(qualifiers = "h2400dp")
public class FilmHomeJobTest extends AppJobs {

    /**
     * The tests edit this first siteConfigs row before signing in, and that is how they set up the
     * version check they then assert on.
     */
    private JsonObject siteConfig() {
        return server.table("siteConfigs").get(0).getAsJsonObject();
    }

    /** The film row showing the text. */
    private View row(String text) {
        // Climbs from the view showing the text through its parents until one has the film_target
        // id, the root of a film row.
        View v = phone.find(text);
        while (v != null && v.getId() != R.id.film_target) {
            v = (View) v.getParent();
        }
        // If the text is missing or no parent has that id, v is null and the failure message
        // prints the current screen.
        assertNotNull(phone.screen(), v);
        return v;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Tests compare this with INVISIBLE for a hidden winner mark and GONE for a hidden stats
     * block, so those two states must stay distinct.
     */
    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void aVersionBelowTheMinimumIsBlocked() {
        // Sets a minimum above the installed version before sign-in, so the app must refuse to go
        // past the version check.
        siteConfig().addProperty("minimumVersion", "2.3");
        signIn("maya@example.com", "hawks123");
        assertShown("Update required");
        // Back must not get past the block.
        phone.back();
        assertShown("Update required");
        phone.tap("Update");
        // Update sends a store details intent, but the block screen stays up afterwards.
        assertTrue(phone.externalIntents().toString(), phone.externalIntents().get(0).contains("market://details"));
        assertShown("Update required");
        // While blocked, neither the game-type spinner nor any film row may exist on the top
        // screen.
        assertNull(phone.top().findViewById(R.id.actionbar_spinner));
        assertNull(phone.top().findViewById(R.id.film_target));
    }

    @Test
    public void aFailingVersionCheckOffersRetry() {
        // Removing the config row makes the version check fail. The row is kept so it can be put
        // back before Retry.
        JsonElement config = server.table("siteConfigs").remove(0);
        signIn("maya@example.com", "hawks123");
        assertShown("Cannot reach the server");

        // With plannedForceUpgradeVersion gone, the reloaded config suggests no update, as the
        // last line checks.
        config.getAsJsonObject().remove("plannedForceUpgradeVersion");
        server.table("siteConfigs").add(config);
        // Retry must close the error dialog and load the film home with its rows.
        phone.tap("Retry");
        assertNull(phone.dialog());
        assertShown("All film");
        assertShown("Mar 8, 2025");
        // no planned upgrade: no suggestion
        assertNotShown("A new version is available");
    }

    @Test
    public void rowsShowScoresWinnerSourceAndStatsAndScrollingLoadsTheNextPage() {
        signIn("maya@example.com", "hawks123");
        // In this basketball row the home side won 49 to 41, so only the home winner mark is
        // visible. The row also shows the uploader line and the points stat.
        View basketball = row("Mar 8, 2025");
        assertEquals("Northside Hawks", text(basketball, R.id.home_team));
        assertEquals("49", text(basketball, R.id.home_team_score));
        assertEquals("Lakeside Lions", text(basketball, R.id.away_team));
        assertEquals("41", text(basketball, R.id.away_team_score));
        assertEquals(View.VISIBLE, shown(basketball, R.id.home_win));
        assertEquals(View.INVISIBLE, shown(basketball, R.id.away_win));
        assertEquals("Uploaded by Sam Ortiz", text(basketball, R.id.source));
        assertEquals("18", text(basketball, R.id.stats_pts));

        // The lacrosse row marks an away win and puts DC in the slot shared by the two lacrosse
        // stat labels.
        View lacrosse = row("Apr 12, 2025");
        assertEquals(View.VISIBLE, shown(lacrosse, R.id.away_win));
        assertEquals("3", text(lacrosse, R.id.stats_goals));
        assertEquals("DC", text(lacrosse, R.id.lacrosse_dc_or_gb_label));
        // In a tie neither winner mark is visible, and both stay INVISIBLE rather than GONE.
        View tie = row("Apr 5, 2025");
        assertEquals(View.INVISIBLE, shown(tie, R.id.home_win));
        assertEquals(View.INVISIBLE, shown(tie, R.id.away_win));
        // another team's game shared with her: no personal stats
        View shared = row("Shared by Jordan Lee");
        assertEquals("Eastview Eagles", text(shared, R.id.home_team));
        assertEquals(View.GONE, shown(shared, R.id.personalized_stats_layout));

        // The first scroll to the end reveals the copied game. The second loads the next page from
        // the server.
        phone.scrollToEnd("collection_view");
        assertShown("Copied from State Film Exchange");
        phone.scrollToEnd("collection_view");
        // page 2: the old team's game, and no row for the deleted breakdown of Nov 9
        assertShown("Jan 12, 2024");
        assertShown("Nov 2, 2024");
        assertNotShown("Nov 9, 2024");
    }

    @Test
    @Config(qualifiers = "h6000dp")
    public void theSpinnerFiltersByGameType() {
        signIn("maya@example.com", "hawks123");
        assertShown("Feb 20, 2025");
        // The Breakdowns filter hides non-breakdown games. The scouting and scrimmage filter shows
        // those games and hides the breakdown.
        phone.choose("actionbar_spinner", "Breakdowns");
        assertShown("Mar 8, 2025");
        assertNotShown("Feb 20, 2025");
        phone.choose("actionbar_spinner", "Scouting & scrimmages");
        assertShown("Feb 20, 2025");
        assertShown("Jan 25, 2025");
        assertNotShown("Mar 8, 2025");
    }

    @Test
    public void theSuggestedUpdateCardDismissesAndPullToRefreshReloads() {
        signIn("maya@example.com", "hawks123");
        // The suggestion card's text opens the store intent, and cancel_image_view dismisses the
        // card.
        phone.tap("update_text_view");
        assertTrue(phone.externalIntents().toString(), phone.externalIntents().get(0).contains("market://details"));
        phone.tap("cancel_image_view");
        assertNotShown("A new version is available");

        // Changes game 1001's score on the server, so after the swipe the row reading 80 proves
        // the list was reloaded.
        serverRow("games", 1001).addProperty("finalScore", 80);
        phone.swipeDown("swipe_refresh_layout");
        assertEquals("80", text(row("Mar 8, 2025"), R.id.home_team_score));
        // The refresh spinner must stop after the reload, and the dismissed card must not come
        // back.
        assertFalse(((SwipeRefreshLayout) phone.find("swipe_refresh_layout")).isRefreshing());
        assertNotShown("A new version is available");
    }
}
