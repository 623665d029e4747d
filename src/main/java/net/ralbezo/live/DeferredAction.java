/*
 * Runnable posted for the WebView host that picks a job by kind. Kind 0 recovers the WebView after
 * an error, kind 1 starts the updater APK cleanup on its own thread, and any other kind runs an
 * update check through the activity's update manager.
 */
package net.ralbezo.live;

import android.content.Context;

public final class DeferredAction implements Runnable {
	public final int kind;
	public final LocalAssetWebClient owner;

	public DeferredAction(LocalAssetWebClient owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				owner.activity.recoverWebView("webview_error");
				return;
			case 1: {
				try {
					Context base = owner.activity;
					if (base != null) {
						// The application context is preferred so the cleanup thread doesn't keep
						// the activity alive; the activity itself is the fallback.
						Context context = base.getApplicationContext() != null
							? base.getApplicationContext()
							: base;
						new Thread(new BackgroundTask(context, 0), "devplayer-apk-cleanup").start();
					}
				} catch (Throwable ignored) {
				}
				return;
			}
			default: {
				MainActivity activity = owner.activity;
				// Skipped while the activity is finishing or has no update manager.
				if (!activity.isFinishing()
					&& activity.updateManager != null) {
					activity.updateManager.checkForUpdates(false);
				}
				return;
			}
		}
	}
}
