/*
 * Exercises the login screen through the phone harness: missing-field toasts, remember-me across
 * relaunches, an unsupported account, a role on a team that is gone, a server that does not
 * answer, password reset, and the environment screen opened by tapping the version. Tests start
 * from launch or signIn of AppJobs and read results back through phone toasts, dialogs and the top
 * activity. Where a test replaces the server, it reassigns the shared server field.
 */
package com.eldavex.athlete;

import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.eldavex.athlete.pages.EnvironmentActivity;
import com.eldavex.athlete.pages.FilmListActivity;
import com.eldavex.athlete.pages.LoginActivity;
import com.eldavex.stubs.server.FilmServer;
import com.eldavex.utils.KOIPreference;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The login screen. */
public class SignInJobTest extends AppJobs {

    /**
     * Reads the text of a view found by id name or visible text; a view that is not a TextView
     * throws ClassCastException.
     */
    private String field(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** The keyboard's enter key on the password field. */
    private void pressEnter() {
        ((TextView) phone.find("password")).onEditorAction(EditorInfo.IME_NULL);
        // Runs the main looper so the toast or focus change caused by the editor action exists
        // before the assertions.
        phone.settle();
    }

    @Test
    public void missingInputWrongPasswordAndRememberMe() {
        launch();
        assertFalse(phone.find("login_button").isEnabled());
        phone.type("password", "hawks123");
        // The keyboard path still validates while the login button is disabled, reporting the
        // empty e-mail first.
        pressEnter();
        assertEquals("Please enter your e-mail address.", phone.toast());
        assertTrue(phone.find("username").isFocusable());
        phone.type("username", "maya@example.com");
        // Clearing the password disables the button again even though the e-mail is now filled.
        phone.type("password", "");
        assertFalse(phone.find("login_button").isEnabled());
        pressEnter();
        assertEquals("Please enter your password.", phone.toast());
        assertTrue(phone.find("password").isFocusable());

        // remembered even though the sign-in then fails
        phone.tap("remember_me");
        phone.type("password", "wrong");
        phone.tap("login_button");
        assertShown("Sign-in failed");
        // Back closes the failure dialog and leaves the login screen on top.
        phone.back();
        assertTrue(phone.top() instanceof LoginActivity);
        phone.closeAll();
        // A fresh launch after closing every activity shows the e-mail and checkbox kept from the
        // failed attempt.
        launch();
        assertEquals("maya@example.com", field("username"));
        assertTrue(((CheckBox) phone.find("remember_me")).isChecked());

        // Unchecking before another failed attempt forgets the e-mail, so the next launch shows an
        // empty field.
        phone.tap("remember_me");
        phone.type("password", "wrong");
        phone.tap("login_button");
        phone.back();
        phone.closeAll();
        launch();
        assertEquals("", field("username"));
    }

    @Test
    public void aCoachIsRefusedAndAnAthleteReachesFilmHome() {
        // signIn returns the top activity; for this account it stays on the login screen behind a
        // refusal dialog.
        assertTrue(signIn("coach@example.com", "coach123") instanceof LoginActivity);
        assertShown("Account not supported");
        phone.back();
        phone.type("username", "maya@example.com");
        phone.type("password", "hawks123");
        phone.tap("login_button");
        // The screen dump is the failure message, showing where the app ended up instead.
        assertTrue(phone.screen(), phone.top() instanceof FilmListActivity);
        // the login screen is gone: back leaves the app
        phone.back();
        assertNull(phone.top());
    }

    @Test
    public void anAthleteRoleOnATeamNoLongerThereIsPassedOver() {
        JsonObject role = new JsonObject();
        role.addProperty("id", 99);
        role.addProperty("type", 2);
        role.addProperty("teamId", 99);
        // Replaces the user's first role on the server with one on team 99; sign-in must still
        // reach the film list and Analytics must still show a team.
        serverRow("users", 1).getAsJsonArray("roles").set(0, role);
        assertTrue(phone.screen(), signIn("maya@example.com", "hawks123") instanceof FilmListActivity);
        phone.up();
        phone.tap("Analytics");
        assertEquals("Northside Hawks Lacrosse", phone.title());
    }

    @Test
    public void withNoServerAnsweringSignInToastsNoNetwork() {
        launch();
        // After the stop nothing listens where the app points, so the call fails in transport
        // rather than with an HTTP error.
        server.stop();
        server = FilmServer.start(0); // only for the teardown: the app still points at the stopped one
        phone.type("username", "maya@example.com");
        phone.type("password", "hawks123");
        phone.tap("login_button");
        assertEquals("No network connection.", phone.toast());
        // The failure is reported only by the toast; no dialog is left open.
        assertNull(phone.screen(), phone.dialog());
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void passwordResetForKnownAndUnknownEmail() {
        launch();
        phone.tap("password_reset_button");
        assertEquals("Please enter your e-mail address.", phone.toast());
        phone.type("username", "maya@example.com");
        phone.tap("password_reset_button");
        assertEquals("We sent you an e-mail to reset your password.", phone.toast());
        phone.type("username", "nobody@example.com");
        phone.tap("password_reset_button");
        assertEquals("Password reset failed.", phone.toast());
    }

    @Test
    public void fiveQuickTapsOnTheVersionOpenTheEnvironmentScreen() {
        launch();
        // The fifth click comes after a settle that waits at least 400 ms of quiet and still opens
        // the screen, so the taps need not all fall within that span.
        for (int i = 0; i < 4; i++) {
            phone.find("version").performClick();
        }
        phone.settle();
        assertTrue(phone.top() instanceof LoginActivity);
        phone.find("version").performClick();
        phone.settle();
        assertTrue(phone.screen(), phone.top() instanceof EnvironmentActivity);
        // The field starts with the base URL the app currently uses.
        assertEquals(server.baseUrl(), field("environment_url"));

        // point the app at another server (no trailing slash) and stop the first one
        FilmServer other = FilmServer.start(0);
        server.stop();
        server = other;
        // Strips one trailing slash; the later sign-in against the new server shows that a URL
        // without it still works.
        phone.type("environment_url", other.baseUrl().replaceAll("/$", ""));
        phone.type("environment_login_as", "jordan@example.com");
        phone.tap("environment_debug_mode");
        phone.tap("environment_save");
        assertTrue(phone.top() instanceof LoginActivity);
        // The login-as e-mail is saved in preferences when the screen is saved.
        assertEquals("jordan@example.com", KOIPreference.getString("pref_environment_login_as_email"));
        // RESULT_OK with debug_mode: the demo account is filled in
        assertEquals("athlete@demo.example", field("username"));

        // The demo account is overwritten so the sign-in goes to the new server with a real user.
        phone.type("username", "maya@example.com");
        phone.type("password", "hawks123");
        phone.tap("login_button");
        assertTrue(phone.screen(), phone.top() instanceof FilmListActivity);
    }
}
