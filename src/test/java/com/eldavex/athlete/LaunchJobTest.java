/*
 * Starts LaunchDeciderActivity with a push-style intent and checks where it routes: to login when
 * signed out, to the film home on a plain launch once signed in, and to the pushed game's film
 * screen when signed in. launchWithPush passes every extra as a String, flags and game type
 * included.
 */
package com.eldavex.athlete;

import android.app.Activity;
import android.content.Intent;

import com.eldavex.athlete.pages.FilmActivity;
import com.eldavex.athlete.pages.FilmListActivity;
import com.eldavex.athlete.pages.LaunchDeciderActivity;
import com.eldavex.athlete.pages.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Where the launcher (and a tapped push) lands. */
public class LaunchJobTest extends AppJobs {

    private Activity launchWithPush(String gameId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchDeciderActivity.class)
                .putExtra("gameId", gameId)
                .putExtra("isActiveOnGameRoster", "true")
                .putExtra("hasPersonalStats", "true")
                .putExtra("gameType", "2");
        return phone.launch(LaunchDeciderActivity.class, intent);
    }

    @Test
    public void signedOutGoesToLoginSignedInToFilmHomeAndAPushToItsGame() {
        // Signed out, the push extras are ignored and login is shown.
        assertTrue(phone.screen(), launchWithPush("1001") instanceof LoginActivity);
        phone.closeAll();

        assertTrue(phone.screen(), signIn("maya@example.com", "hawks123") instanceof FilmListActivity);
        phone.closeAll();
        assertTrue(phone.screen(), launch() instanceof FilmListActivity);
        phone.closeAll();

        Activity film = launchWithPush("1001");
        assertTrue(phone.screen(), film instanceof FilmActivity);
        // The decider hands gameId and gameType on to the film screen under new extra names, still
        // as Strings.
        assertEquals("1001", film.getIntent().getStringExtra("game_id_from_notification"));
        assertEquals("2", film.getIntent().getStringExtra("game_type"));
        assertShown("Mar 8, 2025");
        assertShown("Lakeside Lions");
    }
}
