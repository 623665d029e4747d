/*
 * Deferred task that starts playback on MainActivity only if it still belongs to the current
 * playback attempt. It copies the resolved URL, tag and decode flag into the activity, then calls
 * startPlayback with the captured headers and layout, so those fields match the stream being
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
    public final String tag;
    public final boolean softDecode;
    public final HashMap headers;
    public final FrameLayout.LayoutParams layoutParams;
    public PlaybackStartTask(MainActivity activity, long generation, String url, String tag, boolean softDecode, HashMap headers, FrameLayout.LayoutParams layoutParams, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.generation = generation;
        this.url = url;
        this.tag = tag;
        this.softDecode = softDecode;
        this.headers = headers;
        this.layoutParams = layoutParams;
    }
    @Override
    public final void run() {
        // mode only chooses the switch branch; both branches check the same conditions and take
        // the same steps.
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                long generation = this.generation;
                // A newer playbackGeneration means a later request replaced this one, so the task
                // does nothing. It also does nothing once the activity is finishing.
                if (generation != activity.playbackGeneration.get() || activity.isFinishing()) return;
                activity.playbackUrl = this.url;
                activity.directMediaUrl = this.tag;
                activity.softDecode = this.softDecode;
                activity.startPlayback(this.url, this.headers, this.layoutParams);
                break;
            } default: {
                MainActivity activity = this.activity;
                long generation = this.generation;
                if (generation != activity.playbackGeneration.get() || activity.isFinishing()) return;
                activity.playbackUrl = this.url;
                activity.directMediaUrl = this.tag;
                activity.softDecode = this.softDecode;
                activity.startPlayback(this.url, this.headers, this.layoutParams);
            }
        }
    }
}
