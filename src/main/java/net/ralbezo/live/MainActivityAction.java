/*
 * Runs one of many small jobs on a MainActivity, chosen by the integer passed at construction, so
 * one Runnable type can be posted to the activity's handler for startup, playback, overlay and
 * WebView work. Each case reads and writes the activity's fields directly (renderReady,
 * pendingRender, webView, mediaPlayer, overlayLayout and others), so it must run on the thread
 * that owns those views. Some cases queue further instances, such as fade end action 17 and the
 * delayed audio delay reapply 18, and case 12 posts the activity's statsSampleTask. Any action
 * number without its own case toggles pause.
 */
package net.ralbezo.live;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import app.relay.ActivityRegistry;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;

public final class MainActivityAction implements Runnable {
	/**
	 * Selects the switch case in run. Values outside 0 to 23, negative ones included, reach
	 * togglePause.
	 */
	public final int action;
	public final MainActivity activity;

	public MainActivityAction(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void run() {
		MainActivity a = activity;
		switch (action) {
				
				
		case 0:
			// The companion install prompt needs ready rendering, a resumed activity that is not
			// finishing, and a stored config that is active, uses panel activation, has a
			// non-empty token, is not blocked and reports the companion as needed.
			// companionPrompted is set before launching, so a later post of this action does not
			// prompt again.
			if (!a.companionPrompted
					&& a.renderReady
					&& a.resumed
					&& !a.isFinishing()) {
				JSONObject cfg = EncryptedConfigStore.readConfig(a);
				if (cfg.optBoolean("active")
						&& "panel".equals(cfg.optString("activation"))
						&& !cfg.optString("token").isEmpty()
						&& !AccountStatusCache.isBlocked(a)
						&& CompanionInstallActivity48.needed(a)) {
					a.companionPrompted = true;
					// Playback is stopped and the shared LibVLC released before the install screen
					// opens, so the player does not keep running behind it.
					a.stopPlayback();
					ActivityRegistry.releaseLibVlc(a);
					a.startActivity(
							new Intent(
									a,
									CompanionInstallActivity48
											.class));
				}
			}
			return;
		case 1:
			// Marks the first resume and runs any render that was deferred until then. The field
			// is cleared before running, so a deferred render is consumed once, and it is dropped
			// if the activity is finishing or destroyed.
			a.resumedOnce = true;
			GuardedRenderTask p = a.pendingRender;
			a.pendingRender = null;
			if (p != null
					&& !a.isFinishing()
					&& !a.isDestroyed()) {
				p.run();
			}
			return;
		case 2:
			// Runs the index page task, then migrates channel files and preloads channels-fr.json
			// into pendingBytes when its length is strictly between 512 bytes and 4 MiB. Any
			// failure, including a read error partway through, leaves pendingBytes unchanged
			// because it is assigned only after the whole file is read.
			a.indexPageTask.run();
			try {
				a.migrateChannelFiles();
				File file =
						new File(
								a.getFilesDir(),
								"channels-fr.json");
				if (file.isFile()
						&& file.length() > 512L
						&& file.length() < 4194304L) {
					// The size bounds keep the length within int range for the initial capacity.
					// For example, a 10000-byte file starts with a 10000-byte buffer.
					ByteArrayOutputStream out =
							new ByteArrayOutputStream(
									(int) file.length());
					try (FileInputStream in =
							new FileInputStream(file)) {
						byte[] buffer = new byte[65536];
						for (int count;
								(count = in.read(buffer))
										!= -1;)
							out.write(buffer, 0, count);
					}
					a.pendingBytes = out.toByteArray();
				}
			} catch (Throwable ignored) {
			}
			return;
		case 3:
			MainActivity.scheduleStatsSample(a);
			return;
		case 4:
			// A diagnostics report is sent only when a pending report file exists.
			if (Diagnostics.getPendingFile().isFile()) {
				net.ralbezo.live.Diagnostics
						.sendReport(1, a, null, "application");
			}
			return;
		case 5:
			// The script calls the page's viewport hook only if the page defines it. The && guard
			// keeps an undefined function from throwing in the page.
			a.webView.evaluateJavascript(
					"window.onViewportChanged39&&window.onViewportChanged39()",
					null);
			return;
		case 6:
			a.webView.evaluateJavascript(
					"window.onViewportChanged39&&window.onViewportChanged39()",
					null);
			return;
		case 7:
			// Resizes the VLC output to the video view and skips zero-size layouts. Outside
			// fullscreen the aspect ratio is forced to the view's own, so 1920 by 1080 gives
			// "1920:1080". In fullscreen, null clears it. Scale 0 lets libVLC fit the video to the
			// window.
			if (a.mediaPlayer != null
					&& a.videoView != null
					&& a.videoView.getWidth() > 0
					&& a.videoView.getHeight() > 0) {
				int viewWidth = a.videoView.getWidth();
				int viewHeight = a.videoView.getHeight();
				a.mediaPlayer
						.getVLCVout()
						.setWindowSize(viewWidth, viewHeight);
				a.mediaPlayer.setAspectRatio(
						a.fullscreen
								? null
								: viewWidth + ":" + viewHeight);
				a.mediaPlayer.setScale(0f);
			}
			return;
		case 8:
			if (a.mediaPlayer != null
					&& a.videoView != null
					&& a.videoView.getWidth() > 0
					&& a.videoView.getHeight() > 0) {
				int viewWidth = a.videoView.getWidth();
				int viewHeight = a.videoView.getHeight();
				a.mediaPlayer
						.getVLCVout()
						.setWindowSize(viewWidth, viewHeight);
				// During active playback the activity's own aspect and rate settings are
				// reapplied. Otherwise the defaults are restored: the view's aspect ratio, scale 0
				// and rate 1, with any setRate error ignored.
				if (a.playbackActive) {
					a.applyAspectRatio(false);
					a.applyPlaybackRate(false);
				} else {
					a.mediaPlayer.setAspectRatio(
							a.fullscreen
									? null
									: viewWidth
											+ ":"
											+ viewHeight);
					a.mediaPlayer.setScale(0f);
					try {
						a.mediaPlayer.setRate(1f);
					} catch (Exception ignored) {
					}
				}
			}
			return;
		case 9:
			a.commitPendingSeek();
			return;
		case 10:
			if (a.osdText != null)
				a.osdText.setVisibility(View.GONE);
			return;
		case 11:
			MainActivity.scheduleStatsSample(a);
			return;
		case 12:
			// Builds the LibVLC font cache once per OS build. The key is the build fingerprint
			// plus "/1", and it is stored only after buildFontCache returns true, so a failed
			// build is tried again on a later run. release runs only if retain succeeded.
			MainActivityAction next = a.statsSampleTask;
			Handler main = a.mainHandler;
			try {
				LibVLC vlc = a.getLibVlc();
				if (vlc != null && vlc.retain()) {
					try {
						SharedPreferences prefs =
								a.getSharedPreferences(
										"player-fonts",
										Context.MODE_PRIVATE);
						String key =
								Build
										.FINGERPRINT
										+ "/1";
						if (!key
								.equals(
										prefs.getString(
												"ready",
												""))
								&& vlc
										.buildFontCache()) {
							prefs.edit()
									.putString(
											"ready",
											key)
									.apply();
						}
					} finally {
						vlc.release();
					}
				}
			} catch (RuntimeException
					| LinkageError ignored) {
				DisparoSecurity.logDebug(
						"player_cache_unavailable");
			} finally {
				// statsSampleTask is queued whether or not the cache was built. It is removed first
				// so it is never queued twice.
				main.removeCallbacks(next);
				main.post(next);
			}
			return;
		case 13:
			// Auto-hide. When controls are unlocked and no transition is running, focus is
			// cleared. The overlay then fades over 260 ms unless playback is active with a player
			// that is paused. The fade's end action 17 hides it. When controls are locked or a
			// transition is running, the hide task is retried after 3.5 s.
			if (!a.controlsLocked && !a.transitioning) {
				if (a.focusedButtonIndex >= 0)
					a.focusControl(
							-1);
				if (a.overlayLayout != null
						&& (!a.playbackActive
								|| a.mediaPlayer
										== null
								|| a.mediaPlayer
										.isPlaying())) {
					a.overlayLayout
							.animate()
							.alpha(0f)
							.setDuration(260L)
							.withEndAction(
									new MainActivityAction(
											a,
											17))
							.start();
				}
			} else {
				MainActivityAction t = a.overlayHideTask;
				if (t != null)
					a.mainHandler.postDelayed(
							t,
							3500L);
			}
			return;
		case 14:
			// Brings the overlay forward and applies the audio delay now, then again after 700 ms
			// through action 18.
			a.bringOverlayToFront();
			a.setAudioDelay(
					a.audioDelayMs());
			a.mainHandler.postDelayed(
					new MainActivityAction(
							a,
							18),
					700L);
			return;
		case 15:
			a.reportPlayerFailure();
			return;
		case 16:
			// Hides the overlay only when its alpha is below 0.05. A fade that was cancelled or
			// reversed before finishing leaves it visible.
			if (a.overlayLayout != null
					&& a.overlayLayout.getAlpha()
							< .05f) {
				a.overlayLayout.setVisibility(
						View.INVISIBLE);
			}
			return;
		case 17:
			if (a.overlayLayout != null
					&& a.overlayLayout.getAlpha()
							< .05f) {
				a.overlayLayout.setVisibility(
						View.INVISIBLE);
			}
			return;
		case 18:
			a.setAudioDelay(
					a.audioDelayMs());
			return;
		case 19:
			// Rebuilding the WebView is skipped once the activity is finishing or released, or has
			// no root layout.
			if (a.isFinishing()
					|| a.released
					|| a.rootLayout == null) {
				return;
			}
			long now =
					SystemClock.elapsedRealtime();
			// Recreations are counted per 60 s window. For example, losses at 0, 10 and 20 s
			// rebuild the view; a fourth at 30 s makes renderGoneCount 4 and shows the activation
			// overlay instead.
			if (now
							- a.renderGoneWindowStart
					> 60000L) {
				a.renderGoneWindowStart = now;
				a.renderGoneCount = 0;
			}
			if (++a.renderGoneCount > 3) {
				a.checkActivationOverlay(
						"render_gone_limit");
				return;
			}
			// Page state is reset before the old view is detached and destroyed. Each step has its
			// own try, so a failure in one does not stop the other or setupWebView.
			a.renderReady = false;
			a.accountToken = "";
			WebView gone = a.webView;
			a.webView = null;
			if (gone != null) {
				try {
					a.rootLayout.removeView(gone);
				} catch (Throwable ignored) {
				}
				try {
					gone.destroy();
				} catch (Throwable ignored) {
				}
			}
			a.setupWebView();
			return;
		case 20:
			a.migrateChannelFiles();
			return;
		case 21:
			a.stopPlayback();
			return;
		case 22:
			a.stopPlayback();
			return;
		case 23:
			a.enterPip();
			return;
		default:
			a.togglePause();
			return;
		}

	}
}
