/*
 * Runnable that performs one one-shot job chosen by kind, with target carrying that job's input.
 * Kind 0 takes a Context and prunes updater APK files, kind 1 takes a detail string for the
 * diagnostics prompt, kind 2 takes a LibVLC instance to release, and any other kind takes a
 * MediaPlayer to stop and release. The cleanup and release jobs swallow every Throwable, so they
 * can run on a bare thread without crashing it. The cast at the start of each case means a target
 * of the wrong type for its kind fails immediately.
 */
package net.ralbezo.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.lang.ref.Reference;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

// Background jobs selected by kind: updater APK cleanup, the pending prompt,
// and releasing LibVLC or a media player off the main thread.
public final class BackgroundTask implements Runnable {
	public final int kind;
	public final Object target;

	public BackgroundTask(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0: {
				// Removes stale and incompatible APKs from every updater download
				// directory.
				try {
					Context context = (Context) target;
					PackageInfo current = context.getPackageManager().getPackageInfo(
						context.getPackageName(),
						0
					);
					// getLongVersionCode is used on API level P and later; older levels read the
					// int versionCode field.
					long currentVersion = Build.VERSION.SDK_INT
						>= Build.VERSION_CODES.P
						? current.getLongVersionCode()
						: current.versionCode;
					SharedPreferences updatePreferences =
						context.getSharedPreferences(
							UpdateManager.PREFERENCES,
							Context.MODE_PRIVATE
						);
					boolean waitingForInstall = updatePreferences.getBoolean(
						UpdateManager.PENDING_INSTALL_KEY,
						false
					);
					File external;
					try {
						// A failure to resolve external storage is treated like a missing
						// directory, and that bucket is skipped below.
						external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
					} catch (Throwable ignored) {
						external = null;
					}
					// Three candidate download directories; null or absent ones are skipped by the
					// loop.
					File[] buckets = new File[] {
						external,
						new File(context.getCacheDir(), "updates"),
						new File(context.getFilesDir(), "updates")
					};
					long now = System.currentTimeMillis();
					for (File bucket : buckets) {
						if (bucket == null || !bucket.isDirectory()) continue;
						File part = new File(bucket, "devplayer-update.apk.part");
						// Keep a recent partial file only while an install is pending.
						if (part.isFile()
							&& (!waitingForInstall
								|| now - part.lastModified()
									> UpdateManager.MAX_DOWNLOAD_MILLIS)) {
							//noinspection ResultOfMethodCallIgnored
							part.delete();
						}
						File apk = new File(bucket, "devplayer-update.apk");
						if (!apk.isFile()) continue;
						String packageName = null;
						long versionCode = -1;
						// If the archive can't be parsed, packageName stays null and versionCode
						// stays -1, so the compatibility test fails and the file is deleted.
						try {
							PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(
								apk.getAbsolutePath(),
								0
							);
							if (archive != null) {
								packageName = archive.packageName;
								try {
									versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
										? archive.getLongVersionCode()
										: archive.versionCode;
								} catch (Throwable ignored) {
								}
							}
						} catch (Throwable ignored) {
						}
						boolean publicBucket = external != null
							&& bucket.equals(external);
						// An APK in the external directory is kept only while an
						// install is pending.
						boolean allowedInBucket = !publicBucket
							|| waitingForInstall;
						// Kept only when it is this package, strictly newer than the installed
						// version, and allowed in its bucket; for example, installed 40 and
						// archive 40 means it is deleted.
						boolean compatible = UpdateManager.PACKAGE_NAME.equals(packageName)
							&& versionCode > currentVersion
							&& allowedInBucket;
						if (!compatible) {
							//noinspection ResultOfMethodCallIgnored
							apk.delete();
						}
					}
				} catch (Throwable ignored) {
				}
				return;
			}
			case 1: {
				String detail = (String) target;
				// The flag is cleared before any check, so it is reset even when no prompt ends up
				// being shown.
				Diagnostics.errorScheduled = false;
				Reference<?> reference = Diagnostics.activityRef;
				// The reference may be empty, or the activity may be finishing or destroyed; the
				// prompt is then skipped.
				Activity activity = reference == null ? null : (Activity) reference.get();
				if (activity != null && !activity.isFinishing() && !activity.isDestroyed()
					&& Diagnostics.getPendingFile().isFile()) {
					Diagnostics.sendReport(1, activity, null, detail);
				}
				return;
			}
			case 2: {
				LibVLC vlc = (LibVLC) target;
				try {
					vlc.release();
				} catch (Throwable ignored) {
				}
				return;
			}
			default: {
				MediaPlayer player = (MediaPlayer) target;
				try {
					// stop and release have separate try blocks so release still runs when stop
					// throws.
					player.stop();
				} catch (Throwable ignored) {
				}
				try {
					player.release();
				} catch (Throwable ignored) {
				}
				return;
			}
		}
	}
}
