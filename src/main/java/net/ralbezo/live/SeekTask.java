/*
 * Handles video-on-demand seeking and the progress refresh that follows it. Action 0 performs the
 * seek, and any other action reports progress afterwards.
 */
package net.ralbezo.live;

import org.videolan.libvlc.MediaPlayer;

public final class SeekTask implements Runnable {
    public final int action;
    public final MainActivity.CinavoBridge bridge;
    public final long position;

    public SeekTask(MainActivity.CinavoBridge bridge, long position, int action) { this.action = action; this.bridge = bridge; this.position = position; }

    @Override
    public void run() {
        switch (action) {
        case 0:
            MainActivity owner = bridge.activity;
            MediaPlayer player = owner.mediaPlayer;
            if (player == null || !owner.vod || position <= 0) break;
            try {
                // The target must be more than 2 s before the end, so 60000 ms is accepted only
                // when the length is above 62000.
                if (player.isSeekable() && owner.mediaPlayer.getLength() > position + 2000) {
                    owner.mediaPlayer.setTime(position);
                    owner.updatePlaybackProgress();
                    owner.showOverlay();
                    // After 550 ms a follow-up task with action 1 refreshes the overlay and
                    // reports progress.
                    owner.mainHandler.postDelayed(new SeekTask(bridge, position, 1), 550);
                }
            } catch (Exception ignored) {}
            break;
        default:
            owner = bridge.activity;
            try {
                owner.updatePlaybackProgress();
                owner.showOverlay();
                MediaPlayer current = owner.mediaPlayer;
                if (current != null) {
                    long length = current.getLength();
                    // The larger of the requested position and the player time is reported, so a
                    // seek that has not yet applied still shows its target.
                    long displayed = Math.max(position, owner.mediaPlayer.getTime());
                    if (length > 0) owner.reportVodProgress(displayed, length);
                }
            } catch (Exception ignored) {}
        }
    }

}
