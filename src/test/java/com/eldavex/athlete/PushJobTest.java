/*
 * Covers push messages and the push token for a signed-in account. A refreshed token is registered
 * only once, and a notice opens its game's film screen. Notices stop appearing once the
 * new-breakdowns switch is off or the user signs out. Two notices each open their own game. A
 * token the server refused, or a new one Firebase issues, gets registered later. registered looks
 * for a token string in the pushTokens table.
 */
package com.eldavex.athlete;

import com.eldavex.athlete.pages.FilmActivity;
import com.eldavex.utils.KOIPreference;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 9: push messages and the push token. */
public class PushJobTest extends AppJobs {

    @Test
    public void noticeOpensTheFilmOnlyWhenOnAndSignedInAndTheTokenIsRegisteredOnce() throws Exception {
        signIn("maya@example.com", "hawks123");
        // Sign-in already registered the token, so this refresh must not add a second row.
        phone.refreshPushToken();
        assertEquals(1, server.table("pushTokens").size());
        JsonObject registered = server.table("pushTokens").get(0).getAsJsonObject();
        assertEquals(KOIPreference.getString("fcm_token"), registered.get("token").getAsString());
        assertEquals(1, registered.get("userId").getAsInt());
        // Even with the row deleted, a refresh of the same token must add no row.
        server.table("pushTokens").remove(0);
        phone.refreshPushToken();
        assertEquals(0, server.table("pushTokens").size());

        phone.push("1001");
        // The notice must be there to tap and must open game 1001's film screen.
        assertTrue(phone.tapNotification());
        assertTrue(phone.top() instanceof FilmActivity);
        assertEquals("1001", phone.top().getIntent().getStringExtra("game_id_from_notification"));
        phone.back();

        phone.up();
        phone.tap("Settings");
        // With New breakdowns switched off, the next push shows no notice.
        phone.tap("New breakdowns");
        phone.push("1001");
        assertFalse(phone.tapNotification());

        // The switch is turned back on, but after sign-out notices are still not shown.
        phone.tap("New breakdowns");
        phone.tap("Sign out");
        phone.push("1001");
        assertFalse(phone.tapNotification());
    }

    @Test
    public void twoNoticesEachOpenTheirOwnGame() throws Exception {
        signIn("maya@example.com", "hawks123");
        phone.push("1001");
        phone.push("1002");
        Set<String> opened = new HashSet<>();
        // The notices may be tapped in either order, so the opened ids are collected in a set.
        for (int i = 0; i < 2; i++) {
            assertTrue(phone.tapNotification());
            assertTrue(phone.top() instanceof FilmActivity);
            opened.add(phone.top().getIntent().getStringExtra("game_id_from_notification"));
            phone.back();
        }
        assertEquals(new HashSet<>(Arrays.asList("1001", "1002")), opened);
    }

    @Test
    public void aRejectedOrNewTokenIsRegisteredOnTheNextRefresh() {
        signIn("maya@example.com", "hawks123");
        // The server doesn't know the account for a while: the token service and the film home
        // are refused
        JsonObject maya = serverRow("users", 1);
        server.table("users").remove(maya);
        phone.refreshPushToken();
        phone.closeAll();
        launch();
        // While the account is missing the token is not recorded. Restoring the user and
        // relaunching registers it.
        assertFalse(registered(KOIPreference.getString("fcm_token")));
        server.table("users").add(maya);
        phone.closeAll();
        launch();
        assertTrue(registered(KOIPreference.getString("fcm_token")));

        // Firebase makes a new token for the install
        String old = KOIPreference.getString("fcm_token");
        // Clearing the firebase_iid preferences makes the next refresh produce a different token,
        // which must also be registered.
        RuntimeEnvironment.getApplication().getSharedPreferences("firebase_iid", 0).edit().clear().commit();
        phone.refreshPushToken();
        assertFalse(old.equals(KOIPreference.getString("fcm_token")));
        assertTrue(registered(KOIPreference.getString("fcm_token")));
    }

    /**
     * Scans every row and returns true on the first exact token match. A row without a token field
     * would throw.
     */
    private boolean registered(String token) {
        for (JsonElement row : server.table("pushTokens")) {
            if (row.getAsJsonObject().get("token").getAsString().equals(token)) {
                return true;
            }
        }
        return false;
    }
}
