/*
 * Watchdog that runs on the activity's main handler about every two seconds and decides whether
 * the current live stream has stalled. Each run samples the player time and the media's
 * displayed-picture count. It compares them with the previous sample kept in the shared
 * StreamTimings and moves the progress timestamps forward when either changes. When playback is
 * wanted but neither value has advanced for ten seconds, it asks the activity to reconnect or
 * report failure. The generation and URL bind each instance to one playback, so a check left
 * over from an earlier playback stops rescheduling itself.
 */
package net.ralbezo.live;

import android.os.SystemClock;

import org.videolan.libvlc.interfaces.IMedia;

// Playback watchdog: restarts the stream when the position or the rendered
// frame count stops advancing, and reschedules itself every two seconds.
public final class PlayerHealthCheck implements Runnable {
	public final MainActivity activity;
	public final long generation;
	public final String url;

	public PlayerHealthCheck(MainActivity activity, long generation, String url) {
		this.activity = activity;
		this.generation = generation;
		this.url = url;
	}

	@Override
	public void run() {
		// Any mismatch means this check belongs to an older playback or the screen is going away;
		// returning here without reposting ends the loop for good.
		if (generation != activity.playGeneration || activity.mediaPlayer == null
			|| url == null || !url.equals(activity.currentUrl)
			|| activity.videoView == null || activity.isFinishing() || activity.stopped) {
			return;
		}
		try {
			long now = SystemClock.elapsedRealtime();
			long displayed;
			IMedia media = activity.mediaPlayer.getMedia();
			if (media != null) {
				try {
					IMedia.Stats stats = media.getStats();
					displayed = stats != null ? stats.displayedPictures : -1;
				} finally {
					// Released in a finally block so the media reference returned by getMedia is
					// dropped even when getStats throws.
					media.release();
				}
			} else {
				displayed = -1;
			}
			boolean wanted = activity.resumed && !activity.pipActive && activity.playbackActive
				&& !activity.seeking && !activity.paused
				&& (activity.mediaPlayer.isPlaying() || activity.wantPlaying);
			StreamTimings timings = activity.timings;
			boolean expectVideo = activity.mediaPlayer.getVideoTracksCount() > 0;
			long time = activity.mediaPlayer.getTime();
			long frameStamp = activity.seekPending ? 0 : activity.lastFrameTime;
			// While playback isn't wanted (paused, picture-in-picture, seeking), every timestamp
			// is pinned to now and the -1 sentinels are restored, so the 12-second grace and
			// 10-second stall windows restart once playback is wanted again.
			if (!wanted) {
				timings.resetAt = now;
				timings.timeAdvancedAt = now;
				timings.frameAdvancedAt = now;
				timings.lastPlayerTime = -1;
				timings.lastDisplayedCount = -1;
			} else {
				// After a reset the -1 sentinel makes the first valid sample always count as
				// progress.
				if (time >= 0 && time != timings.lastPlayerTime) {
					timings.timeAdvancedAt = now;
				}
				timings.lastPlayerTime = time;
				if (displayed >= 0 && displayed != timings.lastDisplayedCount) {
					timings.frameAdvancedAt = now;
				}
				timings.lastDisplayedCount = displayed;
				// A frame timestamp can only move frameAdvancedAt forward and never past now; a
				// pending seek forces it to 0 so an old frame can't count as progress.
				if (frameStamp > timings.frameAdvancedAt
					&& frameStamp <= now) {
					timings.frameAdvancedAt = frameStamp;
				}
				// Example: reset at 0 ms, time last changed at 1500 ms; at 12000 ms the grace
				// period has passed and 12000 - 1500 = 10500 >= 10000, so networkStalled is true.
				if (now - timings.resetAt >= 12_000) {
					// Render stalls are judged only when there are video tracks and some rendering
					// signal exists; otherwise only the player time decides.
					boolean rendered = expectVideo
						&& (displayed >= 0 || frameStamp > 0);
					boolean networkStalled =
						now - timings.timeAdvancedAt >= 10_000;
					boolean renderStalled = rendered
						&& now - timings.frameAdvancedAt >= 10_000;
					if (networkStalled || renderStalled) {
						// Every return inside this block skips the repost at the end, so the
						// watchdog does not run again from here.
						if (activity.reconnectTask != null) {
							return;
						}
						// Keep only the recovery attempts of the last two minutes.
						int kept = 0;
						// Compacts recoveryTimes in place, keeping in order only attempt times
						// younger than 120000 ms.
						for (int i = 0; i < timings.recoveryCount; i++) {
							if (now - timings.recoveryTimes[i] < 120_000) {
								timings.recoveryTimes[kept++] =
									timings.recoveryTimes[i];
							}
						}
						timings.recoveryCount = kept;
						// When every slot already holds an attempt from the last two minutes, no
						// further reconnect is tried and the failure is reported instead.
						if (kept == timings.recoveryTimes.length) {
							Diagnostics.recordEvent(
								"player_stage",
								"health_recovery",
								"limit"
							);
							activity.reportPlayerFailure();
							return;
						}
						timings.recoveryTimes[timings.recoveryCount++] = now;
						Diagnostics.recordEvent(
							"player_stage",
							"health_recovery",
							"stalled"
						);
						// A false result from scheduleReconnect is handled the same way as hitting
						// the attempt limit.
						if (!activity.scheduleReconnect()) {
							activity.reportPlayerFailure();
						}
						return;
					}
				}
			}
		} catch (Exception exception) {
			// Exceptions are recorded and the loop carries on through the repost below.
			Diagnostics.recordException(
				"player_health",
				exception
			);
		}
		// Reposts only while this instance's generation is still current.
		if (generation == activity.playGeneration) {
			activity.mainHandler.postDelayed(this, 2000);
		}
	}
}
