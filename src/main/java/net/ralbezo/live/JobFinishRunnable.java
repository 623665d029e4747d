package net.ralbezo.live;

import android.app.job.JobParameters;

public final class JobFinishRunnable implements Runnable {
  public final AccountStatusJob45 job; public final JobParameters params; public final boolean reschedule;
  public JobFinishRunnable(AccountStatusJob45 owner, JobParameters parameters, boolean retry) {this.job = owner; this.params = parameters; this.reschedule = retry;}
  /**
   * Skipped once a stop was requested. A retry is requested only when reschedule is false.
   */
  @Override public void run() { if (!job.stopRequested) job.jobFinished(params, !reschedule); }
}
