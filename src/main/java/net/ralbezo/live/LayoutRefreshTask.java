/*
 * Replays playUrl with the activity's current headers and the video view's own layout params, but
 * only if the captured generation and URL still match the activity's current playback and a video
 * view exists.
 */
package net.ralbezo.live;

import android.widget.FrameLayout;

// Rejoue playUrl() si la lecture demandée est toujours la lecture courante.
public final class LayoutRefreshTask implements Runnable {
    public final MainActivity activity;
    public final long generation;
    public final String url;

    public LayoutRefreshTask(MainActivity activity, long generation, String url, long _pad) {
        this.activity = activity;
        this.generation = generation;
        this.url = url;
    }

    @Override
    public final void run() {
        // Any mismatch means the task was queued for a playback that is no longer current, so it
        // does nothing.
        if (generation != activity.playGeneration) return;
        if (activity.currentUrl == null || !url.equals(activity.currentUrl)) return;
        if (activity.videoView == null) return;
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) activity.videoView.getLayoutParams();
        activity.awaitingLayout = false;
        activity.playUrl(url, activity.playbackHeaders, lp);
    }
}
