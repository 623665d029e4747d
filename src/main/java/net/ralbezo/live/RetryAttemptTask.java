package net.ralbezo.live;

import android.app.Activity;

/**
 * Delayed retry of a failed automatic diagnostic upload, posted by StatusRetryTask. It sends the
 * next attempt number, so attempts 1 and 2 are retried once each and attempt 3 is the last.
 */
public final class RetryAttemptTask implements Runnable {
    public final Activity activity;
    public final String category;
    public final int attempt;

    public RetryAttemptTask(Activity activity, String category, int attempt) {
        this.activity = activity;
        this.category = category;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        Activity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Diagnostics.sendReport(attempt + 1, activity, null, category);
    }
}
