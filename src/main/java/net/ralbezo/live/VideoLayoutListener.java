/*
 * On each layout change, refreshes the surface clip and, when a player exists and the new bounds
 * are non-empty, passes the new size to the VLC video output. For live streams outside fullscreen,
 * it sets the aspect ratio to the view size, for example "1280:720", and uses null in fullscreen.
 * A scale of 0 makes VLC fit the video to the window.
 */
package net.ralbezo.live;

import android.view.View;

public final class VideoLayoutListener implements android.view.View.OnLayoutChangeListener {
    public final MainActivity activity;

    public VideoLayoutListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(final View ignored, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        // Runs before the empty-bounds check, so the clip is refreshed even with no player or a
        // zero-sized view.
        activity.updateSurfaceClip();
        if (activity.mediaPlayer == null || right <= left || bottom <= top) return;
        final int width = right - left;
        final int height = bottom - top;
        activity.mediaPlayer.getVLCVout().setWindowSize(width, height);
        if (!activity.vod) activity.mediaPlayer.setAspectRatio(activity.fullscreen ? null : width + ":" + height);
        activity.mediaPlayer.setScale(0f);
    }
}
