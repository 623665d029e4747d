/*
 * Maps seek bar progress on a 0 to 10000 scale to playback positions in milliseconds. While the
 * user drags, only the time labels change; the real seek happens on release. Touch start and stop
 * toggle activity.seeking and keep the overlay shown.
 */
package net.ralbezo.live;

import android.widget.SeekBar;

public final class PlaybackSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public PlaybackSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.mediaPlayer != null) {
            activity.showOverlay();
            long duration = activity.mediaPlayer.getLength();
            if (duration > 0) {
                // progress is in 1/10000 of the duration; stay at least one second before the end
                long target = Math.max(0L, Math.min(Math.max(0L, duration - 1000L),
                        Math.round((progress / 10000.0) * duration)));
                if (activity.positionText != null) activity.positionText.setText(DisparoSecurity.formatTime(target));
                if (activity.timeLabelText != null)
                    activity.timeLabelText.setText("▸ " + DisparoSecurity.formatTime(target));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        activity.seeking = true;
        activity.showOverlay();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.seeking = false;
        if (activity.mediaPlayer == null) return;
        long duration = activity.mediaPlayer.getLength();
        // Same clamp as while dragging, then a seek by time.
        if (duration > 0) activity.seekTo(Math.max(0L, Math.min(
                Math.max(0L, duration - 1000L),
                Math.round((seekBar.getProgress() / 10000.0) * duration))));
        else if (activity.mediaPlayer.isSeekable()) {
            activity.mediaPlayer.setPosition(Math.max(0F, Math.min(0.995F,
                    seekBar.getProgress() / 10000F)));
            activity.showOverlay();
        }
    }

}
