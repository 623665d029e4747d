/*
 * Runs one of two update steps on an UpdateManager for one UpdateInfo. Action 0 builds the
 * full-screen update overlay and starts the download, and any other action performs the download
 * itself. The download writes a .part file and verifies it, and only then renames it to the final
 * APK name. It then posts UpdateDialogTask 6 on success or 7 on failure through the manager's
 * runOnUiThread. The widgets built here are stored on the manager, where those later tasks read
 * them.
 */
package net.ralbezo.live;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public final class UpdateDialogBuilder implements Runnable {
	public final int action;
	public final UpdateManager updateController;
	public final UpdateInfo manifest;

	public UpdateDialogBuilder(UpdateManager controller, UpdateInfo manifest, int action) {
		this.action = action;
		this.updateController = controller;
		this.manifest = manifest;
	}

	@Override
	public final void run() {
		UpdateManager u = updateController;
		switch (action) {
				
				
		case 0:
			// When the activity is finishing, no overlay is built and the download starts
			// directly, so later tasks can find the manager's widgets null.
			if (u.activity.isFinishing()) {
				u.startDownload();
				return;
			}
			// Any previous overlay is removed first, so repeated runs leave a single overlay in
			// the container.
			if (u.overlay != null) u.container.removeView(u.overlay);
			u.overlay = new FrameLayout(u.activity);
			u.overlay.setBackgroundColor(0xe6060608);
			u.overlay.setFocusable(false);
			LinearLayout card = new LinearLayout(u.activity);
			card.setOrientation(LinearLayout.VERTICAL);
			card.setPadding(u.dpToPx(34), u.dpToPx(28), u.dpToPx(34), u.dpToPx(28));
			GradientDrawable cardBg = new GradientDrawable();
			cardBg.setColor(0xf8131418);
			cardBg.setCornerRadius(u.dpToPx(18));
			cardBg.setStroke(u.dpToPx(2), 0xffe8cf9a);
			card.setBackground(cardBg);
			TextView eyebrow = u.createText("Disparo · MISE À JOUR", 12, 0xffe8cf9a);
			eyebrow.setLetterSpacing(0.18f);
			eyebrow.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			TextView title = u.createText("Nouvelle mise à jour disponible", 26, 0xfff4f2ed);
			title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			TextView version = u.createText("Version " + manifest.versionName + " (build " + manifest.versionCode + ")", 15, 0xffe8cf9a);
			TextView notes = u.createText(manifest.notes, 13, 0xffcecbc4);
			notes.setPadding(0, u.dpToPx(10), 0, u.dpToPx(14));
			u.statusText = u.createText("Téléchargement automatique en cours…", 14, 0xfff4f2ed);
			u.progressBar = new ProgressBar(u.activity, null, android.R.attr.progressBarStyleHorizontal);
			// Progress uses a 0 to 1000 scale. UpdateDialogTask 6 sets it to 1000 once
			// verification passes.
			u.progressBar.setMax(1000);
			u.progressBar.setProgress(0);
			u.progressBar.setVisibility(View.VISIBLE);
			u.progressBar.setProgressTintList(ColorStateList.valueOf(0xffe8cf9a));
			u.progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x33e8cf9a));
			LinearLayout actions = new LinearLayout(u.activity);
			actions.setOrientation(LinearLayout.HORIZONTAL);
			actions.setGravity(Gravity.CENTER_VERTICAL);
			u.downloadButton = new Button(u.activity);
			u.downloadButton.setText("Téléchargement…");
			u.downloadButton.setTextColor(0xff141109);
			u.downloadButton.setTextSize(15);
			u.downloadButton.setAllCaps(false);
			u.downloadButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			u.downloadButton.setFocusable(true);
			u.downloadButton.setFocusableInTouchMode(true);
			GradientDrawable buttonBg = new GradientDrawable();
			buttonBg.setColor(0xffe8cf9a);
			buttonBg.setCornerRadius(u.dpToPx(10));
			u.downloadButton.setBackground(buttonBg);
			u.downloadButton.setOnFocusChangeListener(new FocusBorderListener(u, buttonBg, 0));
			// Click listeners carry manager action codes. The download button starts with 0, and
			// UpdateDialogTask later swaps it to 2 for install or 3 for retry.
			u.downloadButton.setOnClickListener(new OwnerClickListener(u, 0));
			u.laterButton = new Button(u.activity);
			u.laterButton.setText("Plus tard");
			u.laterButton.setTextColor(0xffb8b5ae);
			u.laterButton.setTextSize(13);
			u.laterButton.setAllCaps(false);
			u.laterButton.setFocusable(true);
			u.laterButton.setFocusableInTouchMode(true);
			GradientDrawable laterBg = new GradientDrawable();
			laterBg.setColor(0x1affffff);
			laterBg.setCornerRadius(u.dpToPx(10));
			laterBg.setStroke(u.dpToPx(1), 0x33ffffff);
			u.laterButton.setBackground(laterBg);
			u.laterButton.setOnFocusChangeListener(new FocusBorderListener(u, laterBg, 1));
			u.laterButton.setOnClickListener(new OwnerClickListener(u, 1));
			// The download button takes the remaining row width (weight 1), and the later button
			// takes a fixed 140 dp.
			LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(0, u.dpToPx(50), 1);
			downloadParams.rightMargin = u.dpToPx(12);
			LinearLayout.LayoutParams laterParams = new LinearLayout.LayoutParams(u.dpToPx(140), u.dpToPx(50));
			actions.addView(u.downloadButton, downloadParams);
			actions.addView(u.laterButton, laterParams);
			card.addView(eyebrow);
			card.addView(title);
			card.addView(version);
			card.addView(notes);
			card.addView(u.statusText);
			card.addView(u.progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, u.dpToPx(8)));
			LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			actionsParams.topMargin = u.dpToPx(18);
			card.addView(actions, actionsParams);
			FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(u.dpToPx(600), LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			u.overlay.addView(card, cardParams);
			u.container.addView(u.overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// Focus is requested 100 ms later, after the overlay has been added to the container.
			u.downloadButton.postDelayed(new UpdateDialogTask(u, 5), 100);
			u.startDownload();
			return;
		default:
			// Download step. Any stale .part file is deleted first. The directory needs free space
			// equal to the manifest size plus 32 MiB, so a 40 MiB APK needs 72 MiB.
			File dir = CinavoUpdateProvider.getUpdatesDir(u.activity);
			File partial = new File(dir, "devplayer-update.apk.part");
			File apk = new File(dir, "devplayer-update.apk");
			try {
				if (partial.exists()) partial.delete();
				if (dir.getUsableSpace() < manifest.size + 32L * 1024L * 1024L) {
					// If the updates directory lacks the space, files/updates is tried and created
					// if needed. The same space check must pass there, or the step fails.
					dir = new File(u.activity.getFilesDir(), "updates");
					if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("espace insuffisant");
					if (dir.getUsableSpace() < manifest.size + 32L * 1024L * 1024L) throw new Exception("espace insuffisant");
					partial = new File(dir, "devplayer-update.apk.part");
					apk = new File(dir, "devplayer-update.apk");
				}
				// Bytes go to the .part file and are verified before any rename. In this step the
				// final APK name is written only after verification has passed.
				u.downloadApk(partial, manifest);
				u.verifyApk(partial, manifest);
				// An existing APK is deleted before the rename. Failing that delete or the rename
				// aborts, and the .part file is removed.
				if (apk.exists() && !apk.delete()) throw new Exception("ancien fichier");
				if (!partial.renameTo(apk)) throw new Exception("renommage");
				u.downloadedApk = apk;
				u.busy = false;
				u.runOnUiThread(new UpdateDialogTask(u, 6));
			} catch (Exception e) {
				// Any failure deletes the partial file and posts the retry state (task 7).
				partial.delete();
				u.busy = false;
				u.runOnUiThread(new UpdateDialogTask(u, 7));
			} finally {
				u.busy = false;
			}
			return;
		}

	}
}
