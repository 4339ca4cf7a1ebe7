package com.eldavex.athlete;

import android.app.Activity;

import com.eldavex.Config;
import com.eldavex.network.models.User;
import com.eldavex.stubs.device.Phone;
import com.eldavex.stubs.server.FilmServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertTrue;

/**
 * Base of the job tests: a fresh server stand-in and phone for each test, and the sign-in steps.
 * Text is measured and drawn as on the start command's phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppJobs {

    protected FilmServer server;
    protected Phone phone;

    @Before
    public void startPhone() {
        // A fresh process: Robolectric resets Android's state between tests, not the app's statics.
        User.setCurrentUser(null);
        Config.FORCED_UPDATE = true;
        Config.SUGGEST_UPDATE = false;
        server = FilmServer.start(0);
        phone = new Phone(server.baseUrl());
    }

    @After
    public void stopServer() {
        phone.closeAll();
        server.stop();
    }

    protected Activity launch() {
        return phone.launchApp();
    }

    /** Signs in through the login screen and returns the screen it ends on. */
    protected Activity signIn(String email, String password) {
        launch();
        phone.type("username", email);
        phone.type("password", password);
        phone.tap("login_button");
        return phone.top();
    }

    /** The server stand-in's URL of a play's clip. */
    protected String clip(int playId) {
        return server.baseUrl() + "media/clip-" + playId + ".mp4";
    }

    protected String string(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    /** The live row of a server table with the id, or null. */
    protected JsonObject serverRow(String table, int id) {
        for (JsonElement e : server.table(table)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The film screen's playlist: its header text, then each play's title. */
    protected List<String> rows() {
        return phone.texts().stream().filter(t -> t.startsWith("play_title: ") || t.startsWith("playlist_header_text: "))
                .map(t -> t.substring(t.indexOf(": ") + 2)).collect(Collectors.toList());
    }

    /** Opens the film screen's video filter and taps each step. */
    protected void filter(String... steps) {
        phone.tap("fab_menu");
        phone.tap("fab_filter");
        for (String step : steps) {
            assertTrue(step + "\n" + phone.screen(), phone.tap(step));
        }
    }

    /** Fails with the whole screen printed unless some visible text contains the given text. */
    protected void assertShown(String text) {
        assertTrue(phone.screen(), phone.texts().stream().anyMatch(t -> t.contains(text)));
    }

    protected void assertNotShown(String text) {
        assertTrue(phone.screen(), phone.texts().stream().noneMatch(t -> t.contains(text)));
    }
}
