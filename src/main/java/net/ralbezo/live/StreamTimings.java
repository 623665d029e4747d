package net.ralbezo.live;

public final class StreamTimings {
  public long startedAt;
  public final long[] samples = new long[3];
  public int attempts;
  /**
   * These start at -1 rather than 0, so a real value of 0 stays distinguishable.
   */
  public long lastSeq = -1L;
  public long lastTime = -1L;
  public long bufferedAt;
  public long endedAt;
}
