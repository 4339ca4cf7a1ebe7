package com.eldavex.athlete;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 4: the season highlights card on the film home orders the highlights and opens their page. */
public class HighlightsJobTest extends AppJobs {

    private static final String PAGE = "android.intent.action.VIEW http://highlights.example/index.aspx?";

    @Test
    public void oneTeamOrdersAtOnceSeveralTeamsChooseInASheet() {
        // Maya plays on one current basketball team (the lacrosse one and an ended one don't count).
        signIn("maya@example.com", "hawks123");
        phone.tap("Order your season highlights");
        assertNull(phone.dialog());
        List<String> opened = phone.externalIntents();
        assertEquals(1, opened.size());
        assertTrue(opened.get(0), opened.get(0).matches(
                "\\Q" + PAGE + "\\EuserId=1&playerId=101&seasonId=102&leagueId=10&requestId=wsc-\\d+"));

        phone.up();
        phone.tap("Settings");
        phone.tap("Sign out");
        phone.type("username", "jordan@example.com");
        phone.type("password", "eagles123");
        phone.tap("login_button");

        // Jordan plays on two: a sheet lists them and the chosen team's player is ordered.
        phone.tap("Order your season highlights");
        assertShown("Choose a team");
        assertShown("Eastview Eagles");
        phone.tap("Summit Storm AAU");
        assertNull(phone.dialog());
        assertEquals(2, opened.size());
        assertTrue(opened.get(1), opened.get(1).startsWith(PAGE + "userId=2&playerId=601&"));
    }

    @Test
    public void anOrderWhoseSeasonsFailIsToldAndTheNextOneGoesThrough() {
        signIn("maya@example.com", "hawks123");
        JsonObject basketball = serverRow("leagues", 10);
        server.table("leagues").remove(basketball);
        phone.tap("Order your season highlights");
        assertEquals(string(R.string.order_season_highlights_error), phone.toast());
        assertTrue(phone.externalIntents().isEmpty());

        server.table("leagues").add(basketball);
        phone.tap("Order your season highlights");
        assertEquals(1, phone.externalIntents().size());
    }
}
