package com.eldavex.athlete;

import com.eldavex.athlete.pages.FilmActivity;
import com.eldavex.utils.KOIPreference;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 9: push messages and the push token. */
public class PushJobTest extends AppJobs {

    @Test
    public void noticeOpensTheFilmOnlyWhenOnAndSignedInAndTheTokenIsRegisteredOnce() throws Exception {
        signIn("maya@example.com", "hawks123");
        phone.refreshPushToken();
        assertEquals(1, server.table("pushTokens").size());
        JsonObject registered = server.table("pushTokens").get(0).getAsJsonObject();
        assertEquals(KOIPreference.getString("fcm_token"), registered.get("token").getAsString());
        assertEquals(1, registered.get("userId").getAsInt());
        server.table("pushTokens").remove(0);
        phone.refreshPushToken();
        assertEquals(0, server.table("pushTokens").size());

        phone.push("1001");
        assertTrue(phone.tapNotification());
        assertTrue(phone.top() instanceof FilmActivity);
        assertEquals("1001", phone.top().getIntent().getStringExtra("game_id_from_notification"));
        phone.back();

        phone.up();
        phone.tap("Settings");
        phone.tap("New breakdowns");
        phone.push("1001");
        assertFalse(phone.tapNotification());

        phone.tap("New breakdowns");
        phone.tap("Sign out");
        phone.push("1001");
        assertFalse(phone.tapNotification());
    }
}
