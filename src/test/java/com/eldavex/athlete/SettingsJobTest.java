/*
 * Walks the settings screen. It turns off three switches and checks what is stored for each, taps
 * three links and the privacy policy, and opens what's new from Version. It then signs out: the
 * push token must be deleted from the server, and only login must be left, with nothing behind it.
 */
package com.eldavex.athlete;

import com.eldavex.athlete.pages.LoginActivity;
import com.eldavex.athlete.pages.PrivacyPolicyActivity;
import com.eldavex.athlete.pages.WhatsNewActivity;
import com.eldavex.utils.KOIPreference;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 8: settings switches, links, what's new and sign-out. */
@Config(qualifiers = "h900dp")
public class SettingsJobTest extends AppJobs {

    @Test
    public void switchesLinksWhatsNewAndSignOut() {
        signIn("maya@example.com", "hawks123");
        phone.refreshPushToken();
        assertEquals(1, server.table("pushTokens").size());
        phone.up();
        phone.tap("Settings");
        assertEquals("Settings", phone.title());

        phone.tap("New breakdowns");
        phone.tap("Sound");
        phone.tap("Play raw film on Wi-Fi only");
        // Each read passes a default of true, so false shows that the switch stored an explicit
        // off.
        assertFalse(KOIPreference.get("pref_key_new_breakdowns", true));
        assertFalse(KOIPreference.get("pref_key_notification_sound", true));
        assertFalse(KOIPreference.get("pref_key_wifi", true));

        phone.tap("Terms of use");
        phone.tap("Visit our website");
        phone.tap("Rate the app");
        // The three links leave the app as VIEW intents, in the order they were tapped.
        assertEquals(Arrays.asList("android.intent.action.VIEW https://app.filmservice.example/terms",
                "android.intent.action.VIEW https://app.filmservice.example/",
                "android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.eldavex.athlete"),
                phone.externalIntents());
        phone.tap("Privacy policy");
        assertTrue(phone.top() instanceof PrivacyPolicyActivity);
        phone.back();

        // What's new is flagged until Version opens it, and then is no longer shown.
        assertShown("What's new");
        phone.tap("Version");
        assertTrue(phone.top() instanceof WhatsNewActivity);
        phone.back();
        assertNotShown("What's new");

        // signed out: the token is gone from the server and nothing signed-in is left behind the login
        phone.tap("Sign out");
        assertTrue(phone.top() instanceof LoginActivity);
        assertEquals(0, server.table("pushTokens").size());
        // Back from login must close the app, leaving no signed-in screen underneath.
        phone.back();
        assertNull(phone.top());
    }
}
