/*
 * Runs two self-rescheduling polls on the activity's main handler. Action 0 refreshes playback
 * progress every 300 ms while fullscreen playback shows a position label. Any other action
 * refreshes account status every 30 s until the activity finishes or is released. Each loop ends
 * by not reposting itself.
 */
package net.ralbezo.live;

public final class PollTask implements Runnable {
	public final int action;
	public final MainActivity activity;

	public PollTask(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (action) {
				
				
		case 0:
			if (activity.playbackActive
					&& activity.fullscreen
					&& activity.positionText != null) {
				activity.updatePlaybackProgress();
				activity.mainHandler.postDelayed(
						this,
						300L);
			}
			return;
		default:
			if (!activity.isFinishing() && !activity.released) {
				activity.refreshAccountStatus();
				AccountStatusCache
						.refreshAsync(
								activity,
								false);
				activity.mainHandler.postDelayed(
						this,
						30000L);
			}
			return;
		}

	}
}
