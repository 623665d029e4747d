/*
 * Deferred task that starts playback on MainActivity only if it still belongs to the current
 * playback attempt. It copies the URL, the resolved URL and the live flag into the activity, then
 * calls startPlayback with the captured headers and layout, so those fields match the stream being
 * started.
 */
package net.ralbezo.live;

import android.widget.FrameLayout;

import java.util.HashMap;

public final class PlaybackStartTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long generation;
    public final String url;
    public final String resolvedUrl;
    public final boolean isLive;
    public final HashMap headers;
    public final FrameLayout.LayoutParams layoutParams;
    public PlaybackStartTask(MainActivity activity, long generation, String url, String resolvedUrl, boolean isLive, HashMap headers, FrameLayout.LayoutParams layoutParams, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.generation = generation;
        this.url = url;
        this.resolvedUrl = resolvedUrl;
        this.isLive = isLive;
        this.headers = headers;
        this.layoutParams = layoutParams;
    }
    @Override
    public final void run() {
        // mode only chooses the switch branch; both branches check the same conditions and take
        // the same steps.
        switch (this.mode) {
            case 0: {
                // A newer playbackGeneration means a later request replaced this one, so the task
                // does nothing. It also does nothing once the activity is finishing.
                if (generation != activity.playbackGeneration.get() || activity.isFinishing()) return;
                activity.playbackUrl = this.url;
                activity.directMediaUrl = this.resolvedUrl;
                activity.isLive = this.isLive;
                activity.startPlayback(this.url, this.headers, this.layoutParams);
                break;
            } default: {
                if (generation != activity.playbackGeneration.get() || activity.isFinishing()) return;
                activity.playbackUrl = this.url;
                activity.directMediaUrl = this.resolvedUrl;
                activity.isLive = this.isLive;
                activity.startPlayback(this.url, this.headers, this.layoutParams);
            }
        }
    }
}
