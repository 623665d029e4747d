/*
 * Runs scheduled work off the main thread: onStartJob launches a named thread around a RelayTask,
 * and onStopJob sets a stop flag and interrupts that thread.
 */
package net.ralbezo.live;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.relay.RelayTask;

public final class AccountStatusJob45 extends JobService {
    public static final int JOB_ID = 0;
    public volatile Thread worker;
    public volatile boolean stopRequested;

    @Override
    public boolean onStartJob(JobParameters params) {
        stopRequested = false;
        worker = new Thread(new RelayTask(this, params, 1), "dev-account-daily45");
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopRequested = true;
        Thread thread = worker;
        if (thread != null) thread.interrupt();
        // Returning true asks the scheduler to reschedule the stopped job.
        return true;
    }

}
