/*
 * Drives MainActivity under Robolectric through its page bridge and checks the local relay and HLS
 * handling that playback depends on. Before each test, start() builds a fresh App with App.TOKEN
 * and marks the companion prompt as already shown. get() speaks raw HTTP/1.1 to the relay's
 * loopback port. Playback starts go through cinavoBridge.playInline or playStream. The shared
 * PlaybackTest helpers until, later and logged wait on a condition, advance time and search the
 * log, so each test reads state only after the player has reached it.
 */
package net.ralbezo.live;

import static net.ralbezo.live.PlaybackTest.later;
import static net.ralbezo.live.PlaybackTest.logged;
import static net.ralbezo.live.PlaybackTest.until;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules playback rests on: relay token, HLS rewrite, stale starts, timeouts, reconnect limit, seek bounds, delay clamp. */
@RunWith(RobolectricTestRunner.class)
public class RelayHlsTest {
    App app;
    MainActivity a;

    @Before
    public void start() throws Exception {
        app = new App(App.TOKEN);
        a = app.activity;
        a.companionPrompted = true;
    }

    /**
     * Sends one bare GET with no Connection header and returns the whole reply, status line and
     * headers included, decoded as UTF-8. When the relay closes without writing, the result holds
     * no bytes, which is what the refusal asserts compare against.
     */
    String get(String path) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", a.relaySocket.getLocalPort())) {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            // Reads until end of stream, so the call returns only once the relay closes the
            // socket.
            for (int n; (n = in.read()) != -1; ) out.write(n);
            return out.toString("UTF-8");
        }
    }

    @Test
    public void relayChecksItsTokenAndRewritesTheLivePlaylist() throws Exception {
        // Starts a live item and waits for playing, so sessionId, streamToken and relaySocket are
        // in place before any request.
        a.cinavoBridge.playInline("l201", "en", 0, 0, 1, 1);
        until("playing", () -> a.playing);
        String prefix = "/" + a.sessionId + "/" + a.streamToken + "/";
        // Right session but a well-formed token that is not the current one: the relay writes
        // nothing.
        assertEquals("", get("/" + a.sessionId + "/0123456789abcdef0123456789abcdef/stream"));
        // Right session and token, but the asset route carries the hex of a URL on a host outside
        // the stream, and again gets no reply.
        assertEquals("", get(prefix + "asset/" + hex("https://evil.example/seg.ts")));
        String reply = get(prefix + "stream");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.contains("Content-Type: application/vnd.apple.mpegurl"));
        String local = "http://127.0.0.1:" + a.relaySocket.getLocalPort() + prefix;
        // Cuts the reply at the first rewritten line that points back at the relay prefix and
        // keeps that one line.
        String segment = reply.substring(reply.indexOf(local)).split("\n")[0];
        // Maps the local route back to its upstream URL against directMediaUrl, which must land on
        // the portal's live path with a numeric segment suffix.
        URL upstream = HlsManifests.resolveLocalRoute(new URL(a.directMediaUrl), segment.substring(local.length()));
        assertTrue(upstream.toString(), upstream.toString().matches("https://portal\\.example/live/dp0123456789ab/0123456789abcdef0123/201_[0-9]+\\.ts"));
        // Fetching that segment through the relay gives a 200 with Connection: close and the
        // MPEG-TS content type.
        assertTrue(get(prefix + segment.substring(local.length())).startsWith("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Type: video/mp2t"));
    }

    /**
     * Lower-case, two-digit hex of each UTF-8 byte, the form asset routes carry. For example "a/"
     * becomes 612f. The & 0xff widens each byte to 0..255 before formatting.
     */
    static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    @Test
    public void hlsRewriteAndItsRefusals() throws Exception {
        URL base = new URL("https://gamma.example/media/fr/m1.m3u8");
        String out = new String(HlsManifests.rewriteManifest(base, ("#EXTM3U\n# note\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"\n#EXTINF:10.0,\nm1/0.ts\n\n#EXT-X-ENDLIST\n")
                .getBytes(StandardCharsets.UTF_8), "http://127.0.0.1:9/S/T/"), StandardCharsets.UTF_8);
        // The comment line and the blank line are dropped and tags pass through. The key URI and
        // the segment are resolved against base (k.bin to .../fr/k.bin, m1/0.ts to .../fr/m1/0.ts)
        // and replaced by prefix + asset/ + hex of the absolute URL.
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"http://127.0.0.1:9/S/T/asset/" + hex("https://gamma.example/media/fr/k.bin")
                + "\"\n#EXTINF:10.0,\nhttp://127.0.0.1:9/S/T/asset/" + hex("https://gamma.example/media/fr/m1/0.ts") + "\n#EXT-X-ENDLIST\n", out);
        // Each input must throw IOException: a variable reference, DEFINE, CONTENT-STEERING and
        // SESSION-DATA tags, an absolute segment on another host, a MAP with an unquoted URI, and
        // text that does not begin exactly with #EXTM3U.
        for (String bad : new String[] {"#EXTM3U\n{$x}.ts\n", "#EXTM3U\n#EXT-X-DEFINE:NAME=\"x\"\n", "#EXTM3U\n#EXT-X-CONTENT-STEERING:SERVER-URI=\"s\"\n",
                "#EXTM3U\n#EXT-X-SESSION-DATA:DATA-ID=\"x\"\n", "#EXTM3U\nhttps://evil.example/a.ts\n", "#EXTM3U\n#EXT-X-MAP:URI=x.mp4\n", " #EXTM3U\na.ts\n"}) {
            try {
                HlsManifests.rewriteManifest(base, bad.getBytes(StandardCharsets.UTF_8), "http://127.0.0.1:9/S/T/");
                fail(bad);
            } catch (IOException expected) {
            }
        }
        // One byte over 2 MiB (2 * 1024 * 1024 + 1 = 2097153) is refused with the size message.
        byte[] big = new byte[2 * 1024 * 1024 + 1];
        Arrays.fill(big, (byte) '#');
        try {
            HlsManifests.rewriteManifest(base, big, "");
            fail();
        } catch (IOException expected) {
            assertEquals("HLS manifest exceeds limit", expected.getMessage());
        }
    }

    @Test
    public void aStartOvertakenByANewerRequestIsIgnored() throws Exception {
        // Two starts back to back; only the second, l102, may reach the player.
        a.cinavoBridge.playInline("l101", "fr", 0, 0, 1, 1);
        a.cinavoBridge.playInline("l102", "fr", 0, 0, 1, 1);
        until("playing", () -> a.playing);
        // Three more seconds give a late first start time to land. directMediaUrl must still be
        // the 102 playlist, and the generation stands at 1.
        later(3000);
        assertEquals("https://portal.example/live/dp0123456789ab/0123456789abcdef0123/102.m3u8", a.directMediaUrl);
        assertEquals(1, a.playGeneration);
    }

    @Test
    public void startupTimeoutNativeFailureAndReconnectLimitReachThePage() throws Exception {
        a.cinavoBridge.playInline("l104", "fr", 0, 0, 1, 1);
        // Waits only for a player to exist, then lets 20 s pass, so the startup timeout fires and
        // the page gets "delai" with playback inactive.
        until("started", () -> a.mediaPlayer != null);
        later(20_000);
        assertEquals("delai", app.await("receivePlaybackError").getString("message"));
        assertFalse(a.playbackActive);
        // l999 is answered at once with the native access failure message.
        a.cinavoBridge.playInline("l999", "fr", 0, 0, 1, 1);
        assertEquals("native access unavailable", app.await("receivePlaybackError").getString("message"));
        a.cinavoBridge.playStream("https://gamma.example/media/fr/m404.m3u8", "m404", "vod");
        // Each pass advances 500 ms of looper time, for up to 20 s of real time, until the
        // "lecture" error script reaches the page.
        for (long end = System.currentTimeMillis() + 20000; !app.scripts.toString().contains("\"lecture\"") && System.currentTimeMillis() < end; Thread.sleep(50)) later(500);
        assertEquals("lecture", app.await("receivePlaybackError").getString("message"));
        // The log shows a third reconnect and no fourth, so three attempts run before the error.
        assertTrue(logged("\"reconnect\":3") && !logged("\"reconnect\":4"));
        // A short wait lets the stop that follows the error take effect before playbackActive is
        // read.
        later(100);
        assertFalse(a.playbackActive);
    }

    @Test
    public void seekBoundsAndAudioDelayClamp() throws Exception {
        a.cinavoBridge.playStream("/media/m2?library=fr", "m2", "vod");
        until("playing", () -> a.playing);
        long length = a.mediaPlayer.getLength();
        // Neither a seek to 0 nor one to 2 s before the end may leave the time at 60 s or beyond;
        // each is read after 600 ms.
        for (long ms : new long[] {0, length - 2000}) {
            a.cinavoBridge.seek(ms);
            later(600);
            assertTrue(a.mediaPlayer.getTime() < 60_000);
        }
        // Progress 10000 released through the seek listener lands 1000 ms short of the length,
        // within 500 ms.
        a.progressSeekBar.setProgress(10000);
        new PlaybackSeekListener(a).onStopTrackingTouch(a.progressSeekBar);
        assertEquals(length - 1000, a.mediaPlayer.getTime(), 500);
        // Three options with steps +100, -100 and 0 ms, labelled "+", "-" and "0"; each pair's
        // first value is the same 3.
        ArrayList<int[]> steps = new ArrayList<>(Arrays.asList(new int[] {3, 100}, new int[] {3, -100}, new int[] {3, 0}));
        TrackDialogListener delay = new TrackDialogListener(a, steps, new ArrayList<>(Arrays.asList("+", "-", "0")), 0);
        // From a stored 950, +100 would give 1050, which is clamped to 1000.
        a.getSharedPreferences("devplayer", 0).edit().putString("audio-delay-ms", "950").commit();
        delay.onClick(null, 0);
        assertEquals(1000, a.audioDelayMs());
        // From -1000, -100 stays at -1000. The player takes microseconds: -1000 ms * 1000 =
        // -1,000,000.
        a.getSharedPreferences("devplayer", 0).edit().putString("audio-delay-ms", "-1000").commit();
        delay.onClick(null, 1);
        assertEquals(-1000, a.audioDelayMs());
        assertEquals(-1_000_000L, a.mediaPlayer.getAudioDelay());
        // The 0 step resets the stored delay to 0.
        delay.onClick(null, 2);
        assertEquals(0, a.audioDelayMs());
    }
}
