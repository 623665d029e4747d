package net.ralbezo.live;

/**
 * Self-rescheduling polls. Action 0 refreshes playback progress every 300 ms; other actions
 * refresh account status every 30 s. Each stops once its condition fails.
 */
public final class PollTask implements Runnable {
	public final int action;
	public final MainActivity activity;

	public PollTask(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void run() {
		int i = action;
		MainActivity a = activity;
		switch (i) {
				
				
		case 0:
			if (a.playbackActive
					&& a.fullscreen
					&& a.positionText != null) {
				a.updatePlaybackProgress();
				a.mainHandler.postDelayed(
						this,
						300L);
			}
			return;
		default:
			if (!a.isFinishing() && !a.released) {
				a.refreshAccountStatus();
				AccountStatusCache
						.refreshAsync(
								a,
								false);
				a.mainHandler.postDelayed(
						this,
						30000L);
			}
			return;
		}

	}
}
