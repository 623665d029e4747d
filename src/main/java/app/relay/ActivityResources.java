package app.relay;

import net.ralbezo.live.BackgroundTask;

import org.videolan.libvlc.LibVLC;

/**
 * Per-activity resources kept in ActivityRegistry.ACTIVITY_STATES: the activity's LibVLC instance.
 * release hands it to a worker thread and clears the field, so the owner creates a new one next
 * time it needs one.
 */
public final class ActivityResources {
    public LibVLC libVlc;

    public ActivityResources(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    /** Releases r's LibVLC off the calling thread; null or an already released entry does nothing. */
    public static void release(ActivityResources r) {
        if (r == null) return;
        LibVLC vlc;
        synchronized (r) {
            vlc = r.libVlc;
            r.libVlc = null;
        }
        if (vlc != null) new Thread(new BackgroundTask(vlc, 2), "devplayer-libvlc-release").start();
    }
}
