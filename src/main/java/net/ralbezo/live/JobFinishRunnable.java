package net.ralbezo.live;

import android.app.job.JobParameters;

public final class JobFinishRunnable implements Runnable {
  public final AccountStatusJob45 job; public final JobParameters params; public final boolean succeeded;
  public JobFinishRunnable(AccountStatusJob45 job, JobParameters params, boolean succeeded) {this.job = job; this.params = params; this.succeeded = succeeded;}
  /**
   * Skipped once a stop was requested. A retry is requested only when the check did not succeed.
   */
  @Override public void run() { if (!job.stopRequested) job.jobFinished(params, !succeeded); }
}
