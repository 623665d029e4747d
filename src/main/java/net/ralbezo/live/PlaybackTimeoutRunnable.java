/*
 * Deferred check built with a snapshot of a generation counter. In mode 0 it acts as a start
 * timeout: if a player exists but is not yet playing, it sends a "delai" error event to the bridge
 * and stops playback. Every other mode reports a player failure unless the activity is finishing.
 */
package net.ralbezo.live;

/**
 * Mode 0 compares against playGeneration; other modes compare against playbackGeneration. A stale
 * generation means newer playback took over, so nothing happens.
 */
public final class PlaybackTimeoutRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long generation;

    public PlaybackTimeoutRunnable(final MainActivity activity, final long generation, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // If playback has already started, the timeout does nothing, so a start that
                // arrives in time makes this check a no-op.
                if (generation != activity.playGeneration || activity.mediaPlayer == null || activity.playing) return;
                activity.cinavoBridge.postEvent("receivePlaybackError", "{\"message\":\"delai\"}");
                activity.stopPlayback();
                return;
            default:
                // This counter is read through get(), while mode 0 reads playGeneration as a plain
                // field.
                if (generation != activity.playbackGeneration.get() || activity.isFinishing()) return;
                activity.reportPlayerFailure();
                return;
        }
    }
}
