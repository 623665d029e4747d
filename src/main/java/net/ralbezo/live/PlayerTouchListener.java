/*
 * Turns fullscreen touches on non-TV devices into a horizontal seek, a brightness change on the
 * left half, or a volume change on the right half. DOWN records the start point, brightness and
 * volume on the activity. MOVE picks one gesture once a threshold is crossed and updates it live.
 * UP or CANCEL ends the gesture, and only UP commits a seek. All gesture state lives in activity
 * fields, not in this listener.
 */
package net.ralbezo.live;

import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public final class PlayerTouchListener implements android.view.View.OnTouchListener {
    public final MainActivity activity;

    public PlayerTouchListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        final MainActivity activity = this.activity;
        // Returning false leaves the events to the view when gestures don't apply. The height
        // check also keeps the brightness and volume ratio meaningful.
        if (activity.isTvDevice() || !activity.fullscreen || activity.gesturesLocked
            || view == null || view.getHeight() <= 0) return false;
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            activity.touchStartX = event.getX();
            activity.touchStartY = event.getY();
            activity.verticalGesture = false;
            activity.seekGesture = false;
            activity.seekTarget = -1L;
            final float brightness = activity.getWindow().getAttributes().screenBrightness;
            // A non-positive screenBrightness means the window follows the system setting, so 0.55
            // is used as the starting point.
            activity.startBrightness = brightness > 0f ? brightness : 0.55f;
            final AudioManager audio = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (audio != null) {
                // A floor of 1 keeps the volume percentage division from dividing by zero.
                activity.maxVolume = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                activity.startVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            // The press is not consumed so the view still handles taps.
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            final float dx = event.getX() - activity.touchStartX;
            // dy is inverted so that upward swipes are positive and raise brightness or volume.
            final float dy = activity.touchStartY - event.getY();
            if (!activity.verticalGesture && !activity.seekGesture) {
                // Seeking needs a VOD stream with a known length, more than 24 dp of horizontal
                // travel and 1.3× horizontal dominance. A vertical gesture needs 18 dp and 1.4×
                // dominance. Once a gesture is chosen it is kept until UP or CANCEL.
                if (activity.vod && activity.mediaPlayer != null && activity.mediaPlayer.getLength() > 0 && Math.abs(dx) > activity.dp(24) && Math.abs(dx) > Math.abs(dy) * 1.3f) {
                    activity.seekGesture = true;
                    activity.seekStartTime = Math.max(0L, activity.mediaPlayer.getTime());
                    activity.showOverlay();
                } else if (Math.abs(dy) > activity.dp(18) && Math.abs(dy) > Math.abs(dx) * 1.4f) {
                    activity.verticalGesture = true;
                }
            }
            if (activity.seekGesture && activity.mediaPlayer != null) {
                final long duration = activity.mediaPlayer.getLength();
                if (duration > 0) {
                    // Example: a 3600000 ms video gives a range of 900000; a 240000 video gives
                    // 120000; a 60000 video gives 60000.
                    final long range = Math.min(duration, Math.max(120_000L, duration / 4));
                    // A full-range swipe spans the larger of 220 dp and 75% of the width. Example:
                    // width 2000 px and range 900000 means a 750 px swipe gives 450000 ms.
                    final long delta = Math.round((dx / Math.max(activity.dp(220), view.getWidth() * 0.75f)) * range);
                    // The target is clamped between 0 and one second before the end.
                    activity.seekTarget = Math.max(0L, Math.min(Math.max(0L, duration - 1000L), activity.seekStartTime + delta));
                    // The message shows the raw delta, even when the target was clamped.
                    activity.showOsdMessage((delta >= 0 ? "⏩ " : "⏪ ") + DisparoSecurity.formatTime(activity.seekTarget) + " (" + (delta >= 0 ? "+" : "-") + (Math.abs(delta) / 1000L) + "s)");
                    if (activity.positionText != null) activity.positionText.setText(DisparoSecurity.formatTime(activity.seekTarget) + " / " + DisparoSecurity.formatTime(duration));
                    // The seek bar uses a 0–10000 scale. Example: a target of 900000 of 3600000
                    // gives 2500.
                    if (activity.progressSeekBar != null) activity.progressSeekBar.setProgress(duration > 0 ? (int) Math.max(0, Math.min(10_000, activity.seekTarget * 10_000.0 / duration)) : 0);
                }
                // The move is consumed even when the length is not known.
                return true;
            }
            if (activity.verticalGesture) {
                // The ratio is dy divided by the larger of 180 dp and 65% of the height. Swiping
                // that far up changes brightness by 1.0 or volume by maxVolume.
                final float ratio = dy / Math.max(activity.dp(180), view.getHeight() * 0.65f);
                final String label;
                if (activity.touchStartX < view.getWidth() * 0.5f) {
                    // The floor of 0.05 keeps the screen from going fully dark.
                    final float brightness = Math.max(0.05f, Math.min(1f, activity.startBrightness + ratio));
                    final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                    params.screenBrightness = brightness;
                    activity.getWindow().setAttributes(params);
                    label = "☀ Brightness · " + Math.round(brightness * 100) + "%";
                } else {
                    final AudioManager audio = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
                    if (audio == null) return true;
                    // Example: startVolume 5, maxVolume 15 and ratio 0.2 give 5 + 3 = 8, shown as
                    // 53%.
                    final int volume = Math.max(0, Math.min(activity.maxVolume, Math.round(activity.startVolume + ratio * activity.maxVolume)));
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    label = "🔊 Volume · " + Math.round(volume * 100f / activity.maxVolume) + "%";
                }
                activity.showOsdMessage(label);
                return true;
            }
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && (activity.verticalGesture || activity.seekGesture)) {
            if (activity.seekGesture) {
                final long target = activity.seekTarget;
                activity.seekGesture = false;
                activity.seekTarget = -1L;
                // CANCEL discards the seek, and a target of -1 means no move was computed.
                if (action == MotionEvent.ACTION_UP && target >= 0L) activity.seekTo(target);
            } else {
                activity.verticalGesture = false;
            }
            return true;
        }
        return false;
    }
}
