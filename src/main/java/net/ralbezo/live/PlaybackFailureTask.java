/*
 * Deferred task with two modes on MainActivity. Mode 0 reports a failed playback attempt: if its
 * generation is still current, it stops playback, logs and tracks the exception's class name, and
 * sends a generic error to the web layer. Any other mode is a watchdog: when a stream started but
 * produced no frame, it switches to software decoding and restarts the same URL.
 */
package net.ralbezo.live;

import android.os.SystemClock;
import android.widget.FrameLayout;

import java.io.Serializable;

public final class PlaybackFailureTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long generation;
    public final Serializable payload;
    /**
     * payload must be an Exception for mode 0 and a String URL for any other mode, matching the
     * casts in run.
     */
    public PlaybackFailureTask(MainActivity activity, long generation, Serializable payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.generation = generation;
        this.payload = payload;
    }
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Exception error = (Exception) this.payload;
                if (generation != activity.playbackGeneration.get() || activity.isFinishing()) return;
                activity.stopPlayback();
                DisparoSecurity.logDebug("native_profile_resolution_error=" + error.getClass().getSimpleName());
                Diagnostics.recordEvent("native_live_error", "error_type", error.getClass().getSimpleName());
                // Only the class name is logged and tracked; the web layer gets a fixed message,
                // not the exception text.
                activity.cinavoBridge.postEvent("receivePlaybackError", "{\"message\":\"native access unavailable\"}");
                break;
            } default: {
                // The watchdog compares against playGeneration, not playbackGeneration, so it is
                // tied to the stream it was scheduled for.
                String url = (String) this.payload;
                // Any exception from the player or the view is swallowed, so a failed check just
                // ends the task.
                try {
                    if (generation != activity.playGeneration || activity.mediaPlayer == null) return;
                    // Playing without a new frame for 4.2 s is treated as a black screen.
                    if (!activity.playing || !activity.mediaPlayer.isPlaying() || activity.videoView == null || activity.lastFrameTime >= activity.playbackStartedAt || (SystemClock.elapsedRealtime() - activity.playbackStartedAt) < 4200) return;
                    // Reaching this point means the player has run at least 4,200 ms without a
                    // frame since it started. For example, with a start at 10,000 ms, a check at
                    // 14,100 ms returns, and one at 14,300 ms gets here. decoderFallback is set
                    // before the restart below, so the new start happens with it set.
                    activity.decoderFallback = true;
                    Diagnostics.recordEvent("player_stage", "decoder_fallback", "black_screen_to_soft");
                    activity.updateSurfaceClip();
                    // The restart happens only if the URL this check was scheduled for is still
                    // the current one. The view's present layout params are reused, so the
                    // restarted video keeps its size and position.
                    if (url != null && url.equals(activity.currentUrl)) {
                        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) activity.videoView.getLayoutParams();
                        activity.currentUrl = null;
                        activity.startPlayback(url, activity.playbackHeaders, p);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}
