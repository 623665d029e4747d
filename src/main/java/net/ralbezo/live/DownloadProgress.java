package net.ralbezo.live;

/**
 * Shows update download progress; ApkDownloader posts it to the UI thread on each whole percent.
 */
public final class DownloadProgress implements Runnable {
	public final UpdateManager manager;
	/** Progress bar value, out of a maximum of 1000. */
	public final int permille;
	public final int percent;

	public DownloadProgress(UpdateManager manager, int permille, int percent) {
		this.manager = manager;
		this.permille = permille;
		this.percent = percent;
	}

	@Override
	public void run() {
		UpdateManager u = manager;
		if (u.progressBar != null) u.progressBar.setProgress(permille);
		if (u.statusText != null) u.statusText.setText("Téléchargement… " + percent + " %");
	}
}
