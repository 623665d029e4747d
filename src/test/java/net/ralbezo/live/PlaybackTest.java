/*
 * Runs playback scenarios in a MainActivity created by App with App.TOKEN. The tests call the page
 * bridge (cinavoBridge) and the native controls, then check the player, the relay socket, the
 * overlay and the diagnostic events. Before each test, start() sets companionPrompted to true. The
 * helpers wait on conditions with a 20 s wall-clock limit while idling the main looper, advance
 * looper time, find controls by label, dispatch drag gestures and pick dialog entries. Player work
 * completes partly off the main thread, so the tests combine until() with later() instead of a
 * single idle.
 */
package net.ralbezo.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Playback, from the page's bridge calls and the player's own controls, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    App app;
    MainActivity a;

    @Before
    public void start() throws Exception {
        app = new App(App.TOKEN);
        a = app.activity;
        a.companionPrompted = true;
    }

    /**
     * Fails with the given label once 20000 ms of wall time have passed; each pass idles the main
     * looper, and the for's update step sleeps 20 ms before the next check.
     */
    static void until(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
            App.idle();
        }
    }

    /**
     * Moves the main looper's clock forward by ms and runs the tasks that fall due, with no real
     * wait.
     */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Searches the string form of both event buffers under the Diagnostics class lock, so text
     * from either one counts.
     */
    static boolean logged(String text) {
        synchronized (Diagnostics.class) {
            return (Diagnostics.events.toString() + Diagnostics.overflowEvents).contains(text);
        }
    }

    /**
     * Returns the first control whose text equals the label exactly, and throws AssertionError
     * naming the label if there is none.
     */
    static Button control(MainActivity a, String label) {
        for (Button button : a.controlButtons) if (label.equals(button.getText().toString())) return button;
        throw new AssertionError(label);
    }

    /**
     * Down, move and up at t, t+50 and t+90 ms share one down time, so the view sees a single
     * gesture whose move jumps straight to the end point.
     */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Picks the dialog entry whose label contains text. */
    static void choose(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The first entry in list order that contains the text is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(text);
    }

    /**
     * Loads the fr catalog and waits for receiveCatalogReady before playing, then expects the id
     * to resolve to its fr playlist on gamma.example.
     */
    void playVod(String id) throws Exception {
        a.cinavoBridge.loadCatalog("fr", false);
        app.await("receiveCatalogReady");
        a.cinavoBridge.playStream("/media/" + id + "?library=fr", id, "vod");
        until("playing", () -> a.playing);
        assertEquals("https://gamma.example/media/fr/" + id + ".m3u8", a.directMediaUrl);
    }

    @Test // 11, 12: a channel in a window placed by the page, resolved by the native profile, fed to VLC by the relay
    public void windowedLiveChannel() throws Exception {
        int w = a.rootLayout.getWidth(), h = a.rootLayout.getHeight();
        // The first three fractions become left w/4, top h/2 and width w/2 in the assertion below;
        // the height asserted is 64.
        a.cinavoBridge.playInline("l101", "fr", 0.25, 0.5, 0.5, 0.02);
        until("pictures", () -> a.playing && a.lastFrameTime > 0);
        // currentUrl keeps the page form of the channel, while directMediaUrl holds the resolved
        // playlist.
        assertEquals("https://portal.example/live/l101?library=fr", a.currentUrl);
        assertEquals("https://portal.example/live/dp0123456789ab/0123456789abcdef0123/101.m3u8", a.directMediaUrl);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) a.videoView.getLayoutParams();
        assertArrayEquals(new int[] {w / 4, h / 2, w / 2, 64}, new int[] {p.leftMargin, p.topMargin, p.width, p.height});
        assertFalse(a.fullscreen || a.vod);
        // A file of more than 30 bytes must exist in the no-backup directory after this playback.
        assertTrue(new File(a.getNoBackupFilesDir(), "native-account44.bin").length() > 30);
    }

    @Test // 11, 15: full screen, with the live banner and its logo, the controls, the tap and the OSD
    public void fullScreenLiveWithBannerAndControls() throws Exception {
        a.cinavoBridge.loadChannels("fr", true);
        app.await("receiveChannelsReady");
        a.cinavoBridge.playStream("/live/l101?library=fr", "101", "live");
        // The page callback reports live true for a /live stream.
        assertTrue(app.await("receivePlaybackStarted").getBoolean("live"));
        until("playing", () -> a.playing);
        // The WebView is hidden while the player fills the screen.
        assertEquals(View.INVISIBLE, a.webView.getVisibility());
        InfoOverlayLayout banner = (InfoOverlayLayout) a.overlayLayout.findViewWithTag("disparo-live-info");
        LabeledImageView logo = (LabeledImageView) ((android.view.ViewGroup) banner.getChildAt(0)).getChildAt(0);
        until("logo", () -> logo.getDrawable() != null);
        // The label holds the channel name but is GONE once the logo image has been drawn.
        assertEquals("Horizon Info", logo.label.getText().toString());
        assertEquals(View.GONE, logo.label.getVisibility());
        // Next and Recall hand off to the page: they run remoteChannel(1) and remoteRecallChannel
        // instead of switching natively.
        control(a, "Suiv.").performClick();
        control(a, "Rappel").performClick();
        assertTrue(app.scripts.contains("window.remoteChannel&&window.remoteChannel(1)"));
        assertTrue(app.scripts.contains("window.remoteRecallChannel&&window.remoteRecallChannel()"));
        // Control 1 is play/pause; once paused, its icon has the pause flag false.
        a.controlButtons.get(1).performClick();
        until("paused", () -> a.paused && !a.mediaPlayer.isPlaying());
        assertFalse(((PlayPauseIconDrawable) a.controlButtons.get(1).getCompoundDrawables()[0]).pause);
        a.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        until("playing again", () -> a.playing && !a.paused);
        // One press of Format gives 16:9 on the player and shows it in the OSD.
        control(a, "Format").performClick();
        assertEquals("Format : 16:9", a.osdText.getText().toString());
        assertEquals("16:9", a.mediaPlayer.getAspectRatio());
        // After 1 s of pictures, a tap hides the overlay within 400 ms; 700 ms later, another tap
        // shows it at once.
        later(1000);
        a.videoView.performClick(); // a tap while pictures arrive hides the overlay, the next one brings it back
        later(400);
        assertEquals(View.INVISIBLE, a.overlayLayout.getVisibility());
        later(700);
        a.videoView.performClick();
        assertEquals(View.VISIBLE, a.overlayLayout.getVisibility());
        control(a, "PiP").performClick();
        assertTrue(a.isInPictureInPictureMode());
    }

    @Test // 13: the page stops playback: the player goes, the relay refuses
    public void stopFromThePage() throws Exception {
        a.cinavoBridge.playInline("l102", "fr", 0, 0, 1, 1);
        until("playing", () -> a.playing);
        // Kept here because stopping sets the field to null, and the closed state is checked on
        // this reference.
        ServerSocket relay = a.relaySocket;
        a.cinavoBridge.stopPlayback();
        App.idle();
        assertTrue(a.videoView == null && a.mediaPlayer == null && !a.playbackActive && a.currentUrl == null);
        assertEquals("", a.streamToken);
        assertTrue("relay still open", relay.isClosed() && a.relaySocket == null);
    }

    @Test // 14: no picture falls back to software decoding; a stall makes the watchdog reconnect
    public void blackScreenFallbackAndStallReconnect() throws Exception {
        a.cinavoBridge.playInline("l103", "fr", 0, 0, 1, 1);
        until("started", () -> a.mediaPlayer != null);
        // Removing the listener stops frames from updating the frame clock, so the picture looks
        // black to the app.
        a.videoView.setSurfaceTextureListener(null); // frames no longer reach the app's frame clock
        String token = a.streamToken;
        until("playing", () -> a.playing);
        // Within 5 s without frames the decoder falls back to software and the stream restarts
        // with a new token.
        later(5000);
        assertTrue(a.decoderFallback);
        assertNotEquals(token, a.streamToken);
        until("pictures", () -> a.playing && a.lastFrameTime > 0);
        String restarted = a.streamToken;
        // Advances up to 60 s in 10 s steps, stopping as soon as the watchdog counts a recovery.
        for (int i = 0; i < 6 && a.timings.recoveryCount == 0; i++) later(10000);
        assertTrue(logged("\"health_recovery\":\"stalled\""));
        // 1.5 s after the stall is logged the stream has restarted again, still on the software
        // decoder.
        later(1500);
        assertNotEquals(restarted, a.streamToken);
        assertTrue(a.decoderFallback);
    }

    @Test // 12, 16: a film resolved through the API, seeked from the page, the seek bar and a drag
    public void vodSeeks() throws Exception {
        playVod("m1");
        // The film lasts 5400000 ms (90 minutes).
        assertEquals(5_400_000L, a.mediaPlayer.getLength());
        a.cinavoBridge.seek(60_000);
        // await matches the first progress payload containing "position_ms":6, which 60000 does.
        assertEquals(60_000L, app.await("receiveVodProgress", "\"position_ms\":6").getLong("position_ms"));
        // 5000 on the bar puts the position at half the film, 2700000 ms or later; the payload
        // looked for begins with 27.
        a.progressSeekBar.setProgress(5000);
        new PlaybackSeekListener(a).onStopTrackingTouch(a.progressSeekBar);
        later(600);
        assertTrue(app.await("receiveVodProgress", "\"position_ms\":27").getLong("position_ms") >= 2_700_000L);
        long before = a.mediaPlayer.getTime();
        drag(a.videoView, 10, 100, 10 + a.videoView.getWidth() * 0.75f, 100); // a full drag moves a quarter of the film
        // A quarter of 5400000 is 1350000 ms, checked to within 2000 ms.
        assertEquals(before + 1_350_000L, a.mediaPlayer.getTime(), 2000);
    }

    @Test // 15: previous/next episode, the episode list and the automatic next episode
    public void episodes() throws Exception {
        playVod("e1");
        // ⏭ asks the page for the episode after e1 instead of switching natively.
        control(a, "⏭").performClick();
        assertTrue(app.scripts.contains("window.playNextSeriesEpisode57&&window.playNextSeriesEpisode57(\"e1\")"));
        control(a, "Épisodes").performClick();
        // Picking "Les Voisins 3" from the episode list plays e3 through the page's playItem.
        choose("Les Voisins 3");
        assertTrue(app.scripts.contains("window.playItem&&window.playItem(\"e3\")"));
        // Clearing the recorded scripts means the next-episode call below can only come from
        // reaching the end of the episode.
        app.scripts.clear();
        // Seeking to 1 s before the end reports 100000 ms of progress, calls the page for the next
        // episode and shows its title in the OSD.
        a.seekTo(a.mediaPlayer.getLength() - 1000);
        assertEquals(100000L, app.await("receiveVodProgress", "100000").getLong("position_ms"));
        assertTrue(app.scripts.contains("window.playNextSeriesEpisode57&&window.playNextSeriesEpisode57(\"e1\")"));
        assertEquals("⏭ Épisode suivant : Les Voisins 2", a.osdText.getText().toString());
    }

    @Test // 17: track menu (audio, aspect, delay kept), rate cycle, brightness and volume drags, full screen flag
    public void tracksAndSettings() throws Exception {
        playVod("m2");
        control(a, "Pistes").performClick();
        // Choosing the disabled audio entry sets the track to -1.
        choose("Audio : Disable");
        assertEquals(-1, a.mediaPlayer.getAudioTrack());
        control(a, "Pistes").performClick();
        // +100 stores "100" in the devplayer preferences and sets the player's delay to 100000, a
        // thousand times the stored milliseconds.
        choose("+100");
        assertEquals("100", a.getSharedPreferences("devplayer", 0).getString("audio-delay-ms", ""));
        assertEquals(100_000L, a.mediaPlayer.getAudioDelay());
        control(a, "Pistes").performClick();
        // The aspect chosen from the track menu reaches the player as 4:3.
        choose("Format : 4:3");
        assertEquals("4:3", a.mediaPlayer.getAspectRatio());
        control(a, "Vitesse").performClick();
        // One press of Vitesse sets the rate to 1.25.
        assertEquals(1.25f, a.mediaPlayer.getRate(), 0);
        View v = a.videoView;
        // An upward drag near the left edge raises the window brightness to 1.
        drag(v, 10, v.getHeight() * 0.9f, 10, v.getHeight() * 0.1f);
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0);
        AudioManager audio = (AudioManager) a.getSystemService(AudioManager.class);
        // The volume is set to 0 first, so the upward drag near the right edge must bring it all
        // the way to the maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        drag(v, v.getWidth() - 10, v.getHeight() * 0.9f, v.getWidth() - 10, v.getHeight() * 0.1f);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        a.cinavoBridge.setFullscreen(true);
        App.idle();
        // Checks bit 1024 of the window flags, which the test's own comment calls the full screen
        // flag.
        assertTrue((a.getWindow().getAttributes().flags & 1024) != 0);
    }
}
