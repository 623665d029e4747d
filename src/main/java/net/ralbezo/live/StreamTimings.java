/*
 * Mutable playback timing state; the two last-seen values start at -1, the others at zero.
 */
package net.ralbezo.live;

public final class StreamTimings {
  public long resetAt;
  public final long[] recoveryTimes = new long[3];
  public int recoveryCount;
  public long lastPlayerTime = -1L;
  public long lastDisplayedCount = -1L;
  public long timeAdvancedAt;
  public long frameAdvancedAt;
}
