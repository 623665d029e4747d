/*
 * Sets a job builder to repeat daily with the cache's 15-minute flex window.
 */
package net.ralbezo.live;

import android.app.job.JobInfo;

public abstract class AccountJobScheduler {
  public static void configurePeriodic(JobInfo.Builder builder) {
    builder.setPeriodic(AccountStatusCache.JOB_PERIOD_MS, AccountStatusCache.JOB_FLEX_MS);
  }
}
