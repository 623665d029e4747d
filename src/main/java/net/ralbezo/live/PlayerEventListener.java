/*
 * Routes two callbacks to the activity. Relay results are reposted to the main handler as
 * RelayTask kind 8. VLC events update playback flags, clear timers on Playing, and on errors or
 * end of stream choose between reconnecting, a fallback source or an error report.
 */
package net.ralbezo.live;

import android.os.SystemClock;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

import app.relay.RelayTask;

public final class PlayerEventListener implements ResultCallback, MediaPlayer.EventListener {
  public final MainActivity activity;

  public PlayerEventListener(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onResult(final String jsonResult) {
    activity.mainHandler.post(new RelayTask(activity, jsonResult, 8));
  }

  @Override
  public void onEvent(final AbstractVLCEvent event) {
    int type = ((MediaPlayer.Event) event).type;
    // Every event is recorded, including types with no case below.
    Diagnostics.recordEvent("player_event", new Object[] { "event_type", type });
    switch (type) {
      case MediaPlayer.Event.Playing:
        DisparoSecurity.logDebug("vlc_playing");
        activity.paused = false;
        activity.buffering = false;
        activity.playing = true;
        // Playing resets the retry count and cancels pending reconnect and startup timers, so
        // neither fires on a working stream.
        activity.reconnectAttempts = 0;
        if (activity.reconnectTask != null) {
          activity.mainHandler.removeCallbacks(activity.reconnectTask);
        }
        activity.reconnectTask = null;
        if (activity.startupTimeout != null) {
          activity.mainHandler.removeCallbacks(activity.startupTimeout);
          activity.startupTimeout = null;
        }
        SystemClock.elapsedRealtime();
        activity.mainHandler.post(new MainActivityAction(activity, 14));
        break;
      case MediaPlayer.Event.Paused:
        activity.paused = true;
        break;
      case MediaPlayer.Event.Buffering:
        // True below 100 percent, false at exactly 100.
        activity.buffering = ((MediaPlayer.Event) event).getBuffering() < 100f;
        break;
      case MediaPlayer.Event.EncounteredError:
        activity.playing = false;
        // The error reaches the UI and the web bridge only when scheduleReconnect returns false.
        if (!activity.scheduleReconnect()) {
          activity.mainHandler.post(new MainActivityAction(activity, 15));
          activity.cinavoBridge.postEvent("receivePlaybackError", "{\"message\":\"lecture\"}");
        }
        break;
      case MediaPlayer.Event.EndReached:
        // An end after a requested stop leaves all flags untouched.
        if (activity.stopRequested) break;
        activity.playing = false;
        // Without an enabled, armed, non-empty fallback, the end is handled like a dropped stream.
        if (activity.autoFallback && activity.fallbackArmed
          && activity.fallbackUrl != null && !activity.fallbackUrl.isEmpty()) {
          final String stopUrl = activity.fallbackUrl, stopLabel = activity.fallbackLabel;
          activity.mainHandler.post(new MainActivityTask(activity, stopLabel, stopUrl, 0));
        } else {
          activity.scheduleReconnect();
        }
        break;
    }
  }
}
