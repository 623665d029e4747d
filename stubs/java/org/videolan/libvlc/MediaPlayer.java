// Stand-in for LibVLC written for this project's JVM runs (no native code, no decoding or rendering).
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Holds the player's state and, on play(), reads the media address on a worker thread: a plain body
 * to its end, or an HLS playlist with its segments (paced by the play time for VOD, polled for live).
 * Events go to the listener on the main thread. A picture is counted, and the view's
 * SurfaceTextureListener told of a frame, for each chunk read and while read media is ahead of the
 * play time, so a watchdog sees progress only while data really arrives.
 */
public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        /**
         * TimeChanged and PositionChanged are declared, but this stub never posts them, unlike
         * LibVLC, which sends them as playback advances. Here a listener only receives Buffering,
         * Playing, Paused, Stopped, EndReached and EncounteredError.
         */
        public static final int Buffering = 0x103, Playing = 0x104, Paused = 0x105, Stopped = 0x106,
                EndReached = 0x109, EncounteredError = 0x10a, TimeChanged = 0x10b, PositionChanged = 0x10c;
        private final float buffering;

        Event(int type, float buffering) {
            super(type);
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(AbstractVLCEvent event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int IDLE = 0, OPENING = 1, PLAYING = 2, PAUSED = 3, ENDED = 4;
    private static final int CHUNK = 16 * 1024, MAX_PLAYLIST = 2 << 20, SEGMENTS_PER_PASS = 3;
    private static final long AHEAD_MS = 10_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final VLCVout vout = new VLCVout();
    private Media media;
    private EventListener listener;
    private HttpURLConnection connection;
    private int session, state = IDLE, audioTrack = -1, spuTrack = -1;
    private boolean started, released;
    private long timeBase, startedAt = -1, length, audioDelay, lastFrame;
    private float rate = 1f, scale;
    private String aspect;

    /**
     * The LibVLC argument is ignored here, whereas the library builds its native player from that
     * instance.
     */
    public MediaPlayer(LibVLC libVLC) { }

    public synchronized void setMedia(IMedia media) { this.media = (Media) media; }
    public synchronized IMedia getMedia() { return media; }
    public synchronized void setEventListener(EventListener listener) { this.listener = listener; }
    public IVLCVout getVLCVout() { return vout; }

    public synchronized void play() {
        if (released || media == null || state == OPENING || state == PLAYING) return;
        if (state == PAUSED) {
            state = PLAYING;
            startedAt = now();
            post(session, Event.Playing, 0f);
            return;
        }
        final int s = ++session;
        final Media m = media;
        state = OPENING;
        started = false;
        timeBase = length = 0;
        startedAt = -1;
        audioTrack = spuTrack = -1;
        Thread reader = new Thread(() -> read(s, m), "vlc-stand-in-input");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void pause() {
        if (state != PLAYING) return;
        rebase();
        startedAt = -1;
        state = PAUSED;
        post(session, Event.Paused, 0f);
    }

    public void stop() {
        HttpURLConnection open;
        synchronized (this) {
            if (state == IDLE) return;
            state = IDLE;
            timeBase = 0;
            startedAt = -1;
            open = connection;
            connection = null;
            post(++session, Event.Stopped, 0f);
        }
        if (open != null) open.disconnect();
    }

    /** Stops, and no event is delivered afterwards. */
    public void release() {
        stop();
        synchronized (this) {
            released = true;
            listener = null;
        }
    }

    public synchronized boolean isPlaying() { return state == PLAYING; }

    public synchronized long getTime() {
        long time = startedAt < 0 ? timeBase : timeBase + (long) ((now() - startedAt) * rate);
        return length > 0 ? Math.min(time, length) : time;
    }

    public synchronized void setTime(long time) {
        timeBase = Math.max(0, time);
        if (startedAt >= 0) startedAt = now();
    }

    /** The #EXTINF sum of a VOD playlist, in ms; 0 for live or plain bodies. */
    public synchronized long getLength() { return length; }
    /**
     * Only an HLS playlist ending in #EXT-X-ENDLIST gives a length, so a plain body is never
     * seekable in this stub.
     */
    public synchronized boolean isSeekable() { return length > 0; }
    public synchronized float getPosition() { return length > 0 ? getTime() / (float) length : 0f; }

    public synchronized void setPosition(float position) {
        if (length > 0) setTime((long) (Math.max(0f, Math.min(1f, position)) * length));
    }

    /**
     * The rate only scales this stub's play clock (getTime) and the VOD pacing that reads it; no
     * media is decoded faster or slower, unlike LibVLC.
     */
    public synchronized void setRate(float rate) {
        rebase();
        this.rate = rate;
    }

    public synchronized float getRate() { return rate; }
    /**
     * Aspect ratio and scale are only stored and returned here; nothing is rendered, so neither
     * has a visible effect as it would in LibVLC.
     */
    public synchronized void setAspectRatio(String aspect) { this.aspect = aspect; }
    public synchronized String getAspectRatio() { return aspect; }
    public synchronized void setScale(float scale) { this.scale = scale; }
    public synchronized float getScale() { return scale; }

    /** One video, one audio track and no subtitles once media has arrived (nothing is demuxed). */
    public synchronized int getVideoTracksCount() { return started ? 1 : 0; }

    /**
     * A fixed list is returned once bytes have arrived, rather than the media's demuxed tracks.
     * setAudioTrack and setSpuTrack below accept any id and always return true, while LibVLC
     * reports whether the selection took effect.
     */
    public synchronized TrackDescription[] getAudioTracks() {
        return started ? new TrackDescription[] {new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")} : null;
    }

    public synchronized TrackDescription[] getSpuTracks() {
        return started ? new TrackDescription[] {new TrackDescription(-1, "Disable")} : null;
    }

    public synchronized boolean setAudioTrack(int id) { audioTrack = id; return true; }
    public synchronized int getAudioTrack() { return audioTrack; }
    public synchronized boolean setSpuTrack(int id) { spuTrack = id; return true; }
    public synchronized int getSpuTrack() { return spuTrack; }

    /** In microseconds. */
    public synchronized boolean setAudioDelay(long delay) { audioDelay = delay; return true; }
    public synchronized long getAudioDelay() { return audioDelay; }

    /** Real time, not the host's SystemClock (which a test host may fake): the player runs on real sockets. */
    private static long now() { return System.nanoTime() / 1_000_000; }

    private static void nap(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void rebase() {
        timeBase = getTime();
        if (startedAt >= 0) startedAt = now();
    }

    private void post(final int s, final int type, final float buffering) {
        main.post(() -> {
            EventListener target;
            synchronized (MediaPlayer.this) {
                if (s != session) return;
                target = listener;
            }
            if (target != null) target.onEvent(new Event(type, buffering));
        });
    }

    private synchronized boolean current(int s) { return s == session; }

    private void read(int s, Media m) {
        post(s, Event.Buffering, 0f);
        try {
            String url = m.getUri().toString();
            InputStream in = open(s, m, url).getInputStream();
            byte[] buf = new byte[CHUNK];
            int n = 0;
            for (int r; n < 16 && (r = in.read(buf, n, buf.length - n)) >= 0; ) n += r;
            String head = new String(buf, 0, n, StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
            if (head.startsWith("#EXTM3U")) {
                hls(s, m, url, text(in, buf, n));
                return;
            }
            for (; n >= 0; n = in.read(buf)) {
                if (n > 0 && !chunk(s, m)) return;
            }
            in.close();
            end(s);
        } catch (Exception e) {
            synchronized (this) {
                if (s != session) return;
                state = ENDED;
                rebase();
                startedAt = -1;
                post(s, Event.EncounteredError, 0f);
            }
        }
    }

    private void hls(int s, Media m, String url, String text) throws IOException {
        if (text.contains("#EXT-X-STREAM-INF")) {
            url = resolve(url, parse(url, text, null).get(0));
            text = fetchText(s, m, url);
        }
        Set<String> seen = new HashSet<>();
        long buffered = 0;
        while (current(s)) {
            List<Long> durations = new ArrayList<>();
            List<String> uris = parse(url, text, durations);
            boolean vod = text.contains("#EXT-X-ENDLIST");
            long target = 1000L * Math.max(1, Math.min(10, intAfter(text, "#EXT-X-TARGETDURATION:", 2)));
            long total = 0;
            for (long d : durations) total += d;
            if (vod) synchronized (this) {
                if (s == session) length = total;
            }
            seen.retainAll(uris);
            int first = vod ? 0 : Math.max(0, uris.size() - SEGMENTS_PER_PASS);
            long end = 0;
            for (int i = 0; i < uris.size() && current(s); i++) {
                long begin = end;
                end += durations.get(i);
                if (i < first || !seen.add(uris.get(i)) || (vod && end < getTime())) continue;
                while (vod && begin > getTime() + AHEAD_MS && idle(s, m, buffered)) { }
                InputStream in = open(s, m, uris.get(i)).getInputStream();
                byte[] buf = new byte[CHUNK];
                for (int n; (n = in.read(buf)) >= 0; ) {
                    if (n > 0 && !chunk(s, m)) return;
                }
                in.close();
                buffered = vod ? end : buffered + durations.get(i);
            }
            if (vod) {
                while (getTime() < length && idle(s, m, buffered)) { }
                end(s);
                return;
            }
            for (long until = now() + target; now() < until; ) {
                if (!idle(s, m, buffered)) return;
            }
            text = fetchText(s, m, url);
        }
    }

    /** Media bytes arrived: the first ones start playback; a paused player holds the reader. */
    private boolean chunk(int s, Media m) {
        synchronized (this) {
            if (s != session) return false;
            if (state == OPENING) {
                state = PLAYING;
                started = true;
                audioTrack = 1;
                startedAt = now();
                post(s, Event.Buffering, 100f);
                post(s, Event.Playing, 0f);
            }
        }
        while (isPaused(s)) nap(100);
        show(s, m);
        return current(s);
    }

    private synchronized boolean isPaused(int s) { return s == session && state == PAUSED; }

    /** Sleeps a little, showing pictures while the play time is within read media; false once stopped. */
    private boolean idle(int s, Media m, long buffered) {
        nap(200);
        if (getTime() < buffered) show(s, m);
        return current(s);
    }

    private void show(final int s, Media m) {
        synchronized (this) {
            long now = now();
            if (s != session || state != PLAYING || now - lastFrame < 100) return;
            lastFrame = now;
        }
        m.displayedPictures++;
        main.post(() -> {
            if (current(s)) vout.frame();
        });
    }

    private synchronized void end(int s) {
        if (s != session) return;
        rebase();
        startedAt = -1;
        state = ENDED;
        post(s, Event.EndReached, 0f);
    }

    private HttpURLConnection open(int s, Media m, String url) throws IOException {
        // Only http and https addresses can play in this stub. Any other scheme, such as a local
        // file, gives a connection that is not an HttpURLConnection; the failed cast is caught in
        // read, which posts EncounteredError, whereas LibVLC plays local files.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        String agent = m.option(":http-user-agent=");
        if (agent != null) c.setRequestProperty("User-Agent", agent);
        String referrer = m.option(":http-referrer=");
        if (referrer != null) c.setRequestProperty("Referer", referrer);
        synchronized (this) {
            if (s != session) throw new IOException("stopped");
            connection = c;
        }
        int code = c.getResponseCode();
        if (code >= 400) throw new IOException("HTTP " + code + " " + url);
        return c;
    }

    private String fetchText(int s, Media m, String url) throws IOException {
        return text(open(s, m, url).getInputStream(), new byte[CHUNK], 0);
    }

    private static String text(InputStream in, byte[] buf, int n) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (; n >= 0; n = in.read(buf)) {
            out.write(buf, 0, n);
            if (out.size() > MAX_PLAYLIST) throw new IOException("playlist too large");
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** The playlist's URIs resolved against its address; durations (ms) are filled when given. */
    private static List<String> parse(String base, String text, List<Long> durations) throws IOException {
        List<String> uris = new ArrayList<>();
        long duration = 0;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String v = line.substring(8).split(",", 2)[0].trim();
                try {
                    duration = (long) (Double.parseDouble(v) * 1000);
                } catch (NumberFormatException e) {
                    duration = 0;
                }
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                uris.add(resolve(base, line));
                if (durations != null) durations.add(Math.max(0, duration));
                duration = 0;
            }
        }
        if (uris.isEmpty() && durations == null) throw new IOException("no variant");
        return uris;
    }

    private static String resolve(String base, String ref) throws IOException {
        return new URL(new URL(base), ref).toString();
    }

    private static int intAfter(String text, String tag, int fallback) {
        int i = text.indexOf(tag);
        if (i < 0) return fallback;
        String rest = text.substring(i + tag.length()).split("[\r\n]", 2)[0].trim();
        try {
            return (int) Math.ceil(Double.parseDouble(rest));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The video output: it keeps the view and, for each shown picture, tells the view's listener of a frame. */
    private static final class VLCVout implements IVLCVout {
        private TextureView view;
        private boolean attached;
        private int width, height;

        @Override public void setVideoView(TextureView view) { this.view = view; }
        @Override public void attachViews() { attached = view != null; }
        @Override public void detachViews() { attached = false; }
        @Override public boolean areViewsAttached() { return attached; }

        @Override
        public void setWindowSize(int width, int height) {
            // The window size is stored but never read in this stub, whereas LibVLC sizes its
            // video output from it.
            this.width = width;
            this.height = height;
        }

        void frame() {
            TextureView v = view;
            if (!attached || v == null) return;
            TextureView.SurfaceTextureListener l = v.getSurfaceTextureListener();
            // Only the texture-updated callback fires; no picture is drawn into the surface,
            // unlike LibVLC, which renders decoded video there.
            if (l != null) l.onSurfaceTextureUpdated(v.getSurfaceTexture());
        }
    }
}
