/*
 * Places the time label over the progress track, centred at the given fraction of the track width
 * and kept inside the track. Example: a track of 1000 and a label of 100 at fraction 0.5 give 450;
 * at fraction 0.02 the value -30 is clamped to 0.
 */
package net.ralbezo.live;

public final class ScrollPositionRunnable implements Runnable {
        public final MainActivity activity;
        public final float fraction;

        public ScrollPositionRunnable(final MainActivity activity, final float fraction) {
            this.activity = activity;
            this.fraction = fraction;
        }

        @Override
        public final void run() {
            try {
                if (activity.timeLabelText == null || activity.progressContainer == null) return;
                final int trackW = activity.progressContainer.getWidth();
                final int labelW = activity.timeLabelText.getWidth();
                // Widths are 0 until the views are laid out, so this does nothing before layout or
                // when the label is wider than the track.
                if (trackW > labelW && labelW > 0) {
                    final float tx = Math.max(0, Math.min(trackW - labelW, fraction * trackW - labelW * 0.5f));
                    activity.timeLabelText.setTranslationX(tx);
                }
            } catch (Exception ignored) { }
        }
    }
