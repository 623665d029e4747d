/*
 * Shows a status message and, unless the task is done, schedules a RetryAttemptTask on the main
 * looper with a delay that grows with the attempt.
 */
package net.ralbezo.live;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public final class StatusRetryTask implements Runnable {

    public final Activity activity;
    /**
     * Ligne d'etat active.
     */
    public final TextView statusView;
    /**
     * Message visible.
     */
    public final String message;
    /**
     * Aucune nouvelle tentative si vrai.
     */
    public final boolean done;
    /**
     * Tentative en cours.
     */
    public final int attempt;
    public final String category;

    public StatusRetryTask(Activity activity, TextView statusView, String message, boolean done,
                    int attempt, String category) {
        this.activity = activity;
        this.statusView = statusView;
        this.message = message;
        this.done = done;
        this.attempt = attempt;
        this.category = category;
    }

    @Override
    public void run() {
        // Nothing is shown or scheduled once the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (statusView != null) statusView.setText(message);
        if (done)
            return;
        // Only attempts 1 and 2 reschedule, with a delay of attempt times 30 s: attempt 1 waits 30
        // s and attempt 2 waits 60 s.
        if (attempt <= 0 || attempt >= 3)
            return;
        new Handler(Looper.getMainLooper()).postDelayed(
                new RetryAttemptTask(activity, category, attempt), attempt * 30000L);
    }
}
