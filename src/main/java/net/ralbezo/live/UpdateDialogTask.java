/*
 * Runs update steps for an UpdateManager, selected by action. The steps are: focusing the overlay
 * or showing a busy toast, resuming a pending install from an APK already on disk, launching the
 * installer, status toasts, and the success and retry states after a download. Case 6 and the
 * default case read the statusText, progressBar and downloadButton that UpdateDialogBuilder stored
 * on the manager. Case 1 clears the pending-install preference when the resume check fails.
 */
package net.ralbezo.live;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public final class UpdateDialogTask implements Runnable {
	public final int action;
	public final UpdateManager updateController;

	public UpdateDialogTask(UpdateManager controller, int action) {
		this.action = action;
		this.updateController = controller;
	}

	@Override
	public final void run() {
		UpdateManager u = updateController;
		switch (action) {
				
				
		case 0:
			if (u.overlay != null) {
				// Focus goes to the download button while it is enabled, otherwise to the later
				// button.
				View target =
						u.downloadButton != null && u.downloadButton.isEnabled()
								? u.downloadButton
								: u.laterButton;
				if (target == null) {
					return;
				}
				target.requestFocus();
			} else {
				Toast.makeText(
								u.activity,
								"Vérification ou téléchargement en cours…",
								Toast.LENGTH_SHORT)
						.show();
			}
			return;
		case 1:
			try {
				// Resume check. It fetches the manifest again and uses the stored downloaded APK
				// if that is still a file, otherwise the default APK name in the updates
				// directory. On success the manager adopts both, and case 2 runs through
				// runOnUiThread.
				UpdateInfo m = u.fetchManifest();
				File resume =
						u.downloadedApk != null && u.downloadedApk.isFile()
								? u.downloadedApk
								: new File(
										CinavoUpdateProvider.getUpdatesDir(
												u.activity),
										"devplayer-update.apk");
				// A resumed APK must match the manifest's size field and its
				// SHA-256 before verifyApk runs. Any mismatch or error clears the pending-install
				// flag instead.
				if (!resume.isFile()
						|| resume.length() != m.size
						|| !UpdateManager.sha256(resume).equals(m.sha256))
					throw new Exception("empreinte reprise");
				u.verifyApk(resume, m);
				u.latestUpdate = m;
				u.downloadedApk = resume;
				u.runOnUiThread(new UpdateDialogTask(u, 2));
			} catch (Exception e) {
				u.activity
						.getSharedPreferences(UpdateManager.PREFERENCES, Context.MODE_PRIVATE)
						.edit()
						.remove(UpdateManager.PENDING_INSTALL_KEY)
						.apply();
			} finally {
				u.busy = false;
			}
			return;
		case 2:
			u.launchInstaller();
			return;
		case 3:
			{
				// The version stays empty if the package lookup fails, so the toast shows empty
				// parentheses.
				String v = "";
				try {
					v =
							u.activity
									.getPackageManager()
									.getPackageInfo(u.activity.getPackageName(), 0)
									.versionName;
				} catch (Exception e) {
				}
				Toast.makeText(
								u.activity,
								"Disparo is up to date (" + v + ")",
								Toast.LENGTH_LONG)
						.show();
			}
			return;
		case 4:
			Toast.makeText(
							u.activity,
							"Update service unavailable",
							Toast.LENGTH_LONG)
					.show();
			return;
		case 5:
			// Posted by the builder only after it has created downloadButton.
			u.downloadButton.requestFocus();
			return;
		case 6:
			// Without the overlay (activity finishing when the release was found) only the install
			// step runs.
			if (u.downloadButton == null) {
				u.installIfAllowed();
				return;
			}
			u.progressBar.setProgress(1000);
			u.statusText.setText("Mise à jour vérifiée · Installation…");
			u.downloadButton.setEnabled(true);
			u.downloadButton.setText("Installer maintenant");
			u.downloadButton.setOnClickListener(
					new OwnerClickListener(u, 2));
			u.downloadButton.requestFocus();
			u.installIfAllowed();
			return;
		default:
			// Any action other than 0 to 6 shows the retry state. The builder posts 7 after a
			// failed download. Without the overlay there is nothing to show.
			if (u.statusText == null) return;
			u.statusText.setText("Verification failed");
			u.downloadButton.setEnabled(true);
			u.downloadButton.setText("Try again");
			u.downloadButton.setOnClickListener(
					new OwnerClickListener(u, 3));
			u.downloadButton.requestFocus();
			return;
		}

	}
}
