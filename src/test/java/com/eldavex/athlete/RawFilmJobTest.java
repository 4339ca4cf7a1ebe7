/*
 * Plays raw film from the film home, from film search results and from the film screen's menu,
 * checking play and pause and the Wi-Fi rule where it applies. RAW_GAME_1003 is the row text of a
 * game that opens as raw film. film builds the media URL the player is expected to stream for a
 * game id, from the server's base address.
 */
package com.eldavex.athlete;

import com.eldavex.athlete.pages.FilmActivity;
import com.eldavex.athlete.pages.FilmListActivity;
import com.eldavex.athlete.pages.FilmSearchResultActivity;
import com.eldavex.athlete.pages.RawFilmActivity;
import com.eldavex.utils.KOIPreference;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Raw film from the film home, the search results and the film screen's menu. A tall phone shows six films. */
@Config(qualifiers = "h2600dp")
public class RawFilmJobTest extends AppJobs {

    private static final String RAW_GAME_1003 = "Feb 22, 2025";

    private String film(int gameId) {
        return server.baseUrl() + "media/film-" + gameId + ".mp4";
    }

    @Test
    public void rawFilmPlaysOnWifiOrWithTheRuleOffAndClosesWhenThereIsNoFilm() throws Exception {
        signIn("maya@example.com", "hawks123");
        phone.wifi(true);
        phone.tap(RAW_GAME_1003);
        assertTrue(phone.screen(), phone.top() instanceof RawFilmActivity);
        // The raw film screen is titled Raw film and starts playing at once, and video_play_pause
        // toggles playback.
        assertEquals("Raw film", phone.title());
        assertTrue(phone.isPlaying(film(1003)));
        phone.tap("video_play_pause");
        assertFalse(phone.isPlaying(film(1003)));
        phone.tap("video_play_pause");
        assertTrue(phone.isPlaying(film(1003)));
        // Up returns to the film home.
        phone.up();
        assertTrue(phone.screen(), phone.top() instanceof FilmListActivity);

        // The search results keep the Wi-Fi rule too
        phone.wifi(false);
        phone.menu("menu_search");
        phone.search("lakeside");
        phone.tap(RAW_GAME_1003);
        // Without Wi-Fi a search result only shows the warning toast and stays on the results
        // screen.
        assertEquals(string(R.string.raw_film_wifi_warning), phone.toast());
        assertTrue(phone.screen(), phone.top() instanceof FilmSearchResultActivity);
        KOIPreference.put("pref_key_wifi", false);
        phone.tap(RAW_GAME_1003);
        assertTrue(phone.isPlaying(film(1003)));
        phone.closeAll();

        // A game without film, opened from its notice: the film screen's menu finds nothing to play
        phone.push("7003");
        phone.tapNotification();
        assertTrue(phone.screen(), phone.top() instanceof FilmActivity);
        phone.menu("action_play_raw_film");
        // With nothing to play, the menu shows video_unavailable and the film screen stays open.
        assertEquals(string(R.string.video_unavailable), phone.toast());
        assertTrue(phone.screen(), phone.top() instanceof FilmActivity);
    }
}
