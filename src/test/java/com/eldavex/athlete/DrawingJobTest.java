package com.eldavex.athlete;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.eldavex.network.models.Game;
import com.eldavex.network.models.Reel;
import com.eldavex.utils.KOIPreference;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Draw on a game clip and on a reel clip, save, and see the drawing after reopening. A tall phone shows the game on the film home. */
@Config(qualifiers = "h1300dp")
public class DrawingJobTest extends AppJobs {

    private View drawing() {
        return ((ViewGroup) phone.find("telestration_layout")).getChildAt(0);
    }

    /** Both screens open on play 100101. */
    private String clip() {
        return clip(100101);
    }

    /** Draws one stroke over the paused first clip and taps save. */
    private void drawAndTapSave() {
        assertTrue(phone.isPlaying(clip()));
        phone.tap("video_draw");
        assertFalse(phone.isPlaying(clip()));
        View v = drawing();
        long t = SystemClock.uptimeMillis();
        float w = v.getWidth();
        float h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4, h / 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w / 2, h / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 3 / 4, h / 4, 0));
        phone.tap("video_draw_save");
    }

    private void drawAndSave() {
        drawAndTapSave();
        assertEquals(phone.screen(), View.VISIBLE, drawing().getVisibility());
        assertEquals(phone.screen(), View.VISIBLE, phone.find("video_draw").getVisibility());
    }

    /** The saving dialog is gone, the failure is told and the drawing stays open to save again. */
    private void assertNotSaved() {
        assertEquals(string(R.string.error_failed_to_save_telestration), phone.toast());
        assertNull(phone.screen(), phone.dialog());
        assertNotNull(phone.screen(), phone.find("video_draw_save"));
    }

    /** The saved drawing has the stroke's points as fractions of the frame. */
    private void assertSaved(JsonObject telestration, int playId) {
        assertEquals(playId, telestration.get("playId").getAsInt());
        assertTrue(telestration.get("time").getAsDouble() > 0);
        assertEquals("[0.25,0.25,0.5,0.5,0.75,0.25]",
                telestration.getAsJsonArray("glyphs").get(0).getAsJsonObject().get("points").toString());
    }

    /** Playback of the reopened clip reaches the drawing's time: it pauses there and shows it. */
    private void assertShownAgain() {
        long end = System.currentTimeMillis() + 60000;
        while (!drawing().isShown() && System.currentTimeMillis() < end) {
            phone.settle(200);
        }
        assertTrue(phone.screen(), drawing().isShown());
        assertFalse(phone.isPlaying(clip()));
    }

    @Test
    public void drawsOnAGameClipAndAReelClipAndSeesItAgainAfterReopening() {
        // Clips of a minute: opening a screen takes seconds of playback here
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        signIn("maya@example.com", "hawks123");
        phone.tap("Mar 8, 2025");
        drawAndSave();
        assertSaved(serverRow("games", 1001).getAsJsonArray("playTelestrations").get(0).getAsJsonObject(), 100101);
        phone.back();
        phone.tap("Mar 8, 2025");
        assertShownAgain();

        phone.closeAll();
        launch();
        phone.up();
        phone.tap("Reels");
        phone.tap("Maya - Best of the Season");
        drawAndSave();
        assertSaved(serverRow("reels", 1).getAsJsonArray("telestrations").get(0).getAsJsonObject(), 100101);
        // The reels home reloads the reel
        phone.back();
        phone.tap("Maya - Best of the Season");
        assertShownAgain();
    }

    @Test
    public void aRefusedSaveIsToldAndKeptUnsaved() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        signIn("maya@example.com", "hawks123");
        phone.tap("Mar 8, 2025");
        // The game is taken off the server while it is open
        JsonObject game = serverRow("games", 1001);
        server.table("games").remove(game);
        drawAndTapSave();
        assertNotSaved();
        assertEquals(0, KOIPreference.get("selected_game", Game.class).playTelestrations.size());
        server.table("games").add(game);

        phone.closeAll();
        launch();
        phone.up();
        phone.tap("Reels");
        phone.tap("Maya - Best of the Season");
        server.table("reels").remove(serverRow("reels", 1));
        drawAndTapSave();
        assertNotSaved();
        assertEquals(0, KOIPreference.get("selected_reel", Reel.class).telestrations.size());
    }
}
