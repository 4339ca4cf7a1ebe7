/*
 * Checks that the install's push token reaches the server at sign-in and is not sent again on a
 * later launch. It also checks that tapping a game on the film home opens the film screen for a
 * broken-down game, and raw film for one that is not, under the Wi-Fi rule.
 */
package com.eldavex.athlete;

import com.eldavex.athlete.pages.FilmActivity;
import com.eldavex.athlete.pages.FilmListActivity;
import com.eldavex.athlete.pages.RawFilmActivity;
import com.eldavex.utils.KOIPreference;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Push-token registration on the film home, and opening a game from it. */
@Config(qualifiers = "h2400dp")
public class FilmOpenJobTest extends AppJobs {

    @Test
    public void theInstallsPushTokenIsRegisteredOnceSignedIn() {
        // A token refreshed while signed out must not reach the server.
        phone.refreshPushToken();
        assertEquals(0, server.table("pushTokens").size());
        signIn("maya@example.com", "hawks123");
        assertEquals(1, server.table("pushTokens").size());
        JsonObject token = server.table("pushTokens").get(0).getAsJsonObject();
        assertEquals(1, token.get("userId").getAsInt());
        assertEquals(KOIPreference.getString("fcm_token"), token.get("token").getAsString());
        // Sign-in also records the notify_on_new_breakdowns preference on the server.
        assertEquals("notify_on_new_breakdowns",
                server.table("preferences").get(0).getAsJsonObject().get("name").getAsString());

        // With the token row deleted, a relaunch while signed in must not register the token
        // again.
        server.table("pushTokens").remove(0);
        phone.closeAll();
        launch();
        assertEquals(0, server.table("pushTokens").size());
    }

    @Test
    @Config(qualifiers = "h6000dp")
    public void aBreakdownOpensTheFilmScreenAndRawFilmNeedsWifiUnlessAllowed() {
        signIn("maya@example.com", "hawks123");
        phone.tap("Mar 8, 2025");
        assertTrue(phone.screen(), phone.top() instanceof FilmActivity);
        // The film screen gets the game id under game_id_from_film_home. The -1 default would show
        // the extra was missing.
        assertEquals(1001, phone.top().getIntent().getIntExtra("game_id_from_film_home", -1));
        phone.back();

        // Feb 8: film not broken down
        phone.wifi(false);
        phone.tap("Feb 8, 2025");
        assertTrue(phone.screen(), phone.top() instanceof FilmListActivity);
        // Without Wi-Fi the tap stays on the film list and shows the warning toast.
        assertEquals("Raw film plays on Wi-Fi only. Change this in Settings.", phone.toast());
        phone.wifi(true);
        phone.tap("Feb 8, 2025");
        assertTrue(phone.screen(), phone.top() instanceof RawFilmActivity);
        // Raw film gets its id under a different extra, game_id.
        assertEquals(1005, phone.top().getIntent().getIntExtra("game_id", -1));
        phone.back();

        phone.wifi(false);
        KOIPreference.put("pref_key_wifi", false);
        phone.tap("Feb 8, 2025");
        assertTrue(phone.screen(), phone.top() instanceof RawFilmActivity);
    }
}
