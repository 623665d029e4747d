/*
 * Deferred playback start that captures a generation number alongside the URL, headers and layout,
 * so a run that finds a newer generation does nothing.
 */
package net.ralbezo.live;

import android.widget.FrameLayout;

import java.util.HashMap;

/** Starts playback only while its generation is still the current one. */
public final class GuardedRenderTask implements Runnable {
  public final MainActivity activity;
  public final long generation;
  public final String url;
  public final HashMap<String, String> headers;
  public final FrameLayout.LayoutParams layoutParams;

  public GuardedRenderTask(
    final MainActivity activity,
    final long generation,
    final String url,
    final HashMap<String, String> headers,
    final FrameLayout.LayoutParams layoutParams
  ) {
    this.activity = activity;
    this.generation = generation;
    this.url = url;
    this.headers = headers;
    this.layoutParams = layoutParams;
  }

  @Override
  public void run() {
    // Both checks read activity state when the task runs, so any generation bump or release after
    // posting turns this task into a no-op.
    if (activity.playbackGeneration.get() == generation && !activity.released) {
      activity.startPlayback(url, headers, layoutParams);
    }
  }
}
