/*
 * Opens a game's film screen from the film home or from a tapped push. It checks the score header,
 * the playlist selection, clip playback, the shot chart, the custom highlight link and the Wi-Fi
 * rule for raw film. openFromHome and assertGame1001Open are the shared opening step and check for
 * game 1001. selectedRow reads the selection from the playlist row's background color, the way the
 * screen marks it. The tall-screen qualifier lets the whole playlist be laid out, which
 * selectedRow needs because it scans only the playlist's current children.
 */
package com.eldavex.athlete;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldavex.athlete.pages.FilmActivity;
import com.eldavex.athlete.pages.RawFilmActivity;
import com.eldavex.utils.KOIPreference;
import com.eldavex.widgets.ArenaView;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Iterator;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A game's film screen. A tall phone shows the whole playlist. */
@Config(qualifiers = "h1300dp")
public class FilmJobTest extends AppJobs {

    private void openFromHome() {
        signIn("maya@example.com", "hawks123");
        phone.tap("Mar 8, 2025");
    }

    private void assertGame1001Open() {
        assertTrue(phone.screen(), phone.top() instanceof FilmActivity);
        assertShown("Played on Mar 8, 2025");
        assertShown("Play 12");
        // The first play's clip must already be playing when the screen opens, without a tap.
        assertTrue(phone.isPlaying(clip(100101)));
    }

    @Test
    public void opensAFinalizedGameFromHomeOrPushAndRefusesOthers() throws Exception {
        openFromHome();
        assertGame1001Open();
        TextView home = (TextView) phone.find("home_team");
        TextView away = (TextView) phone.find("away_team");
        assertEquals("Northside Hawks 49 Lakeside Lions 41", home.getText() + " " + ((TextView) phone.find("home_team_score")).getText()
                + " " + away.getText() + " " + ((TextView) phone.find("away_team_score")).getText());
        // The winner (home, 49-41) in bold
        Typeface bold = TypefaceUtils.load(phone.top().getAssets(), "KODIN-Bold.otf");
        // assertSame needs the identical Typeface instance; it holds because TypefaceUtils.load
        // caches typefaces by asset path.
        assertSame(bold, home.getTypeface());
        assertSame(bold, ((TextView) phone.find("home_team_score")).getTypeface());
        assertNotSame(bold, away.getTypeface());
        // Each team's color swatch is a GradientDrawable whose default color must equal that
        // team's configured color.
        assertEquals(0xFFF5F5F5, ((GradientDrawable) phone.find("away_team_color").getBackground()).getColor().getDefaultColor());
        assertEquals(0xFF1E3A8A, ((GradientDrawable) phone.find("home_team_color").getBackground()).getColor().getDefaultColor());
        phone.closeAll();

        // A push for the same game must reach the same screen through the notification path.
        phone.push("1001");
        phone.tapNotification();
        assertGame1001Open();
        phone.closeAll();

        // An unknown game id only shows the not-found toast, and no activity is left on top.
        phone.push("999");
        phone.tapNotification();
        assertEquals(string(R.string.game_not_found), phone.toast());
        assertNull(phone.screen(), phone.top());

        // Game 1003 opens with its header but shows neither a play row nor the empty-playlist
        // message.
        phone.push("1003");
        phone.tapNotification();
        assertShown("Played on Feb 22, 2025");
        assertNotShown("Play 1");
        assertNotShown(string(R.string.playlist_empty));
    }

    private String selectedRow() {
        ViewGroup list = (ViewGroup) phone.find("playlist");
        // Returns null when no row is highlighted, which makes the caller's assertEquals fail.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A zero (transparent) color marks an unselected row, and any other color marks the
            // selected one. A row whose background is not a ColorDrawable would throw
            // ClassCastException here.
            if (((ColorDrawable) row.getBackground()).getColor() != 0) {
                return ((TextView) row.findViewById(R.id.play_title)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void thePlaylistShowsWithoutATagSetRosterPlayersShotsOrStats() {
        signIn("maya@example.com", "hawks123");
        // Removes the tag set, the roster-1 players, every play's shot and the game's box score.
        // The screen must still build its playlist without them.
        server.table("tagSets").remove(serverRow("tagSets", 1));
        for (Iterator<JsonElement> it = server.table("players").iterator(); it.hasNext(); ) {
            if (it.next().getAsJsonObject().get("rosterId").getAsInt() == 1) it.remove();
        }
        for (JsonElement play : server.table("plays")) {
            play.getAsJsonObject().remove("shot");
        }
        serverRow("games", 1001).remove("box");
        phone.tap("Mar 8, 2025");
        assertEquals(phone.screen(), "Play 1", selectedRow());
    }

    @Test
    public void choosingOrSwipingAPlayShowsItsClipAndRow() {
        openFromHome();
        assertEquals("Play 1", selectedRow());
        // Tapping Play 3 moves the pager to zero-based index 2 and switches playback to that clip
        // only.
        phone.tap("Play 3");
        ViewPager pager = (ViewPager) phone.find("pager");
        assertEquals(2, pager.getCurrentItem());
        assertTrue(phone.isPlaying(clip(100103)));
        assertFalse(phone.isPlaying(clip(100101)));

        // A left swipe moves to index 3, and the playlist highlight follows to Play 4.
        phone.swipeLeft("pager");
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Play 4", selectedRow());
        assertTrue(phone.isPlaying(clip(100104)));
        assertFalse(phone.isPlaying(clip(100103)));
    }

    @Test
    public void leavingTheShotChartMarksThePlayWhoseClipShows() {
        openFromHome();
        phone.tap("Shot chart");
        ArenaView arena = (ArenaView) phone.find("arena");
        // Maps a point at 30% of the court image's width and 88% of its height into view
        // coordinates, where play 6's shot is drawn.
        PointF play6 = arena.sourceToViewCoord(0.3f * arena.getSWidth(), 0.88f * arena.getSHeight());
        phone.tapAt("arena", play6.x, play6.y);
        assertShown("Maya Reed three-pointer, assist Ava Chen");
        // After back and Video, the pager is still at index 0 with Play 1 selected, so tapping a
        // shot only showed its description and did not change the playing clip.
        phone.back();
        phone.tap("Video");
        assertEquals(0, ((ViewPager) phone.find("pager")).getCurrentItem());
        assertEquals("Play 1", selectedRow());
    }

    @Test
    public void customHighlightOfOwnBasketballGameOpensTheReturnedPage() {
        openFromHome();
        phone.tap("wsc_button");
        phone.tap(string(R.string.action_create));
        // Exactly one intent leaves the app. Its query must carry user 1, game 1001, player 101
        // and a wsc- request id made of digits.
        assertEquals(1, phone.externalIntents().size());
        assertTrue(phone.externalIntents().get(0), phone.externalIntents().get(0).matches(
                "android.intent.action.VIEW http://highlights.example/index.aspx\\?userId=1&gameId=1001&playerId=101&requestId=wsc-\\d+"));
    }

    @Test
    public void rawFilmNeedsWifiUnlessTheRuleIsOff() {
        openFromHome();
        // With Wi-Fi not yet turned on, the menu item only shows the warning toast and the film
        // screen stays.
        phone.menu("action_play_raw_film");
        assertEquals(string(R.string.raw_film_wifi_warning), phone.toast());
        assertTrue(phone.top() instanceof FilmActivity);

        phone.wifi(true);
        phone.menu("action_play_raw_film");
        assertTrue(phone.screen(), phone.top() instanceof RawFilmActivity);
        phone.back();

        phone.wifi(false);
        // Turning pref_key_wifi off lifts the rule, so raw film opens with Wi-Fi still off.
        KOIPreference.put("pref_key_wifi", false);
        phone.menu("action_play_raw_film");
        assertTrue(phone.screen(), phone.top() instanceof RawFilmActivity);
    }
}
