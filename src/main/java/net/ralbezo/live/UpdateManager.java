/*
 * Drives the in-app update flow. checkForUpdates starts a background check, startDownload fetches
 * the advertised APK from the allowlisted mirrors, verifyApk checks its package, version and
 * signing certificate, and installIfAllowed either sends the user to the unknown-sources setting
 * or launches the installer. The volatile busy flag is shared between the UI thread and worker
 * threads and lets only one check or download start at a time. startDownload updates
 * downloadButton, progressBar and statusText when the overlay has built them. The pending-install preference
 * outlives the process and is read by the APK cleanup job to decide which files to keep.
 */
package net.ralbezo.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * In-app updater: fetches the update manifest from the allowed mirrors,
 * downloads and verifies the APK, then launches Android's package installer.
 */
public final class UpdateManager {
	private static final String MANIFEST_PATH = "/live/update.json";
	static final String PREFERENCES = "devplayer-updater";
	static final String PENDING_INSTALL_KEY = "pending-install";
	private static final int CONNECT_TIMEOUT_MILLIS = 12_000;
	private static final int READ_TIMEOUT_MILLIS = 30_000;
	/**
	 * Ten minutes in milliseconds; the cleanup job uses it to age out partial downloads.
	 */
	static final int MAX_DOWNLOAD_MILLIS = 10 * 60 * 1000;
	static final String PACKAGE_NAME = "net.ralbezo.live";
	/**
	 * Compared with the lowercase hex SHA-256 of the APK signer's certificate bytes; toHex also
	 * emits lowercase, so a plain equals works.
	 */
	private static final String EXPECTED_SIGNATURE_SHA256 =
		"85fc03217230a39c9cf7ddd87987263216ec00f4c587e332460c7a1d50fa7808";

	public final Activity activity;
	public final FrameLayout container;
	public final AtomicBoolean started = new AtomicBoolean(false);
	public volatile boolean busy;
	public volatile UpdateInfo latestUpdate;
	public volatile File downloadedApk;
	public volatile boolean awaitingInstallPermission;
	public volatile ResultCallback resultListener;
	public FrameLayout overlay;
	public TextView statusText;
	public ProgressBar progressBar;
	public Button downloadButton;
	public Button laterButton;

	public UpdateManager(Activity activity, FrameLayout container) {
		this.activity = activity;
		this.container = container;
	}

	public static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte value : bytes) {
			// Masking with 0xff avoids sign extension: byte -1 becomes 255 and prints as "ff",
			// always two digits per byte.
			builder.append(String.format(Locale.US, "%02x", value & 0xff));
		}
		return builder.toString();
	}

	public void checkForUpdates(boolean userInitiated) {
		if (busy) {
			// Already busy: tell the user and report the last known version.
			if (userInitiated) {
				runOnUiThread(() -> Toast.makeText(activity,
					"Already checking for updates…", Toast.LENGTH_SHORT).show());
				UpdateInfo known = latestUpdate;
				if (known != null) {
					try {
						JSONObject payload = new JSONObject();
						// Example: known release 42 and installed 41 gives "available"; 41 and 41
						// gives "current".
						payload.put("state", known.versionCode > currentVersionCode()
							? "available" : "current");
						payload.put("version_code", known.versionCode);
						payload.put("version_name", known.versionName);
						final String reported = payload.toString();
						ResultCallback listener = resultListener;
						if (listener != null) {
							listener.onResult(reported);
						}
					} catch (Throwable ignored) {
					}
				}
			}
			return;
		}
		// Set before the worker starts, so a second call arriving in the meantime takes the busy
		// branch.
		busy = true;
		if (userInitiated) {
			Toast.makeText(activity, "Checking for updates…", Toast.LENGTH_SHORT).show();
		}
		new Thread(new BooleanTask(this, userInitiated, 1), "devplayer-update-check").start();
	}

	public UpdateInfo fetchManifest() {
		String[] sources = new String[3];
		for (int index = 0; index < sources.length; index++) {
			// Assumes MIRRORS has at least three entries; each source is a mirror base followed by
			// the manifest path.
			sources[index] = DisparoSecurity.MIRRORS[index] + MANIFEST_PATH;
		}
		return (UpdateInfo) DisparoSecurity.fetchFromMirrors(sources, new UpdateManifestFetcher(this));
	}

	public int currentVersionCode() throws PackageManager.NameNotFoundException {
		PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		// The long version code is narrowed to int.
		return (int) (
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode
		);
	}

	public void startDownload() {
		UpdateInfo update = latestUpdate;

		// Does nothing until a manifest has been loaded, or while another check or download is
		// running.
		if (update == null || busy) return;

		busy = true;
		// The widgets are missing when UpdateDialogBuilder 0 found the activity finishing (no
		// overlay was built); the download then runs without them.
		if (downloadButton != null) downloadButton.setEnabled(false);

		if (laterButton != null) {
			// Focus moves to the later button so it does not stay on the now-disabled download button.
			laterButton.requestFocus();
		}

		if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
		if (statusText != null) statusText.setText("Secure download…");

		new Thread(new UpdateDialogBuilder(this, update, 1), "devplayer-update-download").start();
	}

	public void downloadApk(File target, UpdateInfo update) throws MalformedURLException {
		URL apkUrl = new URL(update.apkUrl);
		// Only the URL's path is reused; for each mirror it is joined to that mirror's base, so
		// the manifest's host never chooses where the APK is fetched from.
		if (!DisparoSecurity.isApkUrl(apkUrl, "/live/releases")) {
			throw new IllegalArgumentException("Invalid update archive");
		}

		String[] candidates = new String[3];
		String path = apkUrl.getPath();

		for (int index = 0; index < candidates.length; index++) {
			candidates[index] = DisparoSecurity.MIRRORS[index] + path;
		}

		DisparoSecurity.fetchFromMirrors(candidates, new ApkDownloader(this, update, target));
	}

	public int dpToPx(int dp) {
		// Example: density 2.0 turns 3 dp into 6 px; density 1.5 turns 3 dp into 4.5, which rounds
		// to 5 px.
		return Math.round(dp * activity.getResources().getDisplayMetrics().density);
	}

	public TextView createText(String text, int sizeSp, int color) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextSize(sizeSp);
		view.setTextColor(color);
		view.setPadding(0, dpToPx(4), 0, dpToPx(4));
		return view;
	}

	// Refuses the APK unless it is this package at the advertised version,
	// signed with the expected certificate that also signs the installed app.
	@SneakyThrows
	public void verifyApk(File apk, UpdateInfo update) {
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
			? PackageManager.GET_SIGNING_CERTIFICATES
			: PackageManager.GET_SIGNATURES;
		PackageInfo archive = activity.getPackageManager()
			.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
		if (archive == null || !PACKAGE_NAME.equals(archive.packageName)) throw new Exception("package APK");
		long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
		// The archive must match the manifest exactly and be strictly newer than the installed
		// app; for example, manifest 42, archive 42 and installed 41 passes, while archive 43 is
		// refused.
		if (archiveVersion != update.versionCode || archiveVersion <= currentVersionCode()) throw new Exception("version APK");
		Signature signature = null;
		// Prefer the APK's signing info; otherwise use the legacy signatures field.
		if (Build.VERSION.SDK_INT >=
			Build.VERSION_CODES.P
			&& archive.signingInfo != null
			&& archive.signingInfo
				.getApkContentsSigners()
				!= null
			&& archive.signingInfo
				.getApkContentsSigners()
				.length > 0) {
				signature = archive
				.signingInfo
				.getApkContentsSigners()[0];
			} else if (
				archive.signatures != null &&
				archive.signatures.length
				> 0) {
				signature = archive.signatures[0];
			}
		// Ask for the legacy signatures explicitly when no signer was found.
		if (signature == null) {
			PackageInfo legacy = activity.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (legacy != null && legacy.signatures != null && legacy.signatures.length > 0) signature = legacy.signatures[0];
		}
		if (signature == null) throw new Exception("signature APK");
		String actual = toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()));
		if (!EXPECTED_SIGNATURE_SHA256.equals(actual)) throw new Exception("signature APK");
		// Reset so that the lookups below read the installed app's signer rather than reusing the
		// archive's.
		signature = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			PackageInfo current = activity.getPackageManager()
				.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
			if (current.signingInfo != null
				&& current.signingInfo
					.getApkContentsSigners()
					!= null
				&& current.signingInfo
					.getApkContentsSigners()
					.length > 0) {
				signature = current
					.signingInfo
					.getApkContentsSigners()[0];
			}
		}
		if (signature == null) {
			Signature[] signatures = activity.getPackageManager()
				.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null && signatures.length > 0) {
				signature = signatures[0];
			}
		}
		if (signature == null) {
			// If neither the modern nor legacy field can be read, fail closed
			// instead of treating that missing value as permission to install.
			throw new Exception("installed signature unavailable");
		}
		// Because actual already equals the pinned digest, this also requires the installed app to
		// be signed by the same certificate.
		String currentSignature = toHex(
			MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
		);
		// The update must be signed by the same certificate as the installed app.
		if (!currentSignature.equals(actual)) throw new Exception("signature APK");
	}

	public void installIfAllowed() {
		if (downloadedApk == null || !downloadedApk.isFile()) return;
		// From Android O the app itself needs permission to request installs; the persisted flag
		// tells the cleanup job to keep the downloaded APK while the user is in settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
			awaitingInstallPermission = true;
			activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.edit()
				.putBoolean(PENDING_INSTALL_KEY, true)
				.apply();
			Intent settings = new Intent(
				Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:" + activity.getPackageName())
			);
			// The installer is not launched on this path; awaitingInstallPermission records that
			// the flow stopped here.
			activity.startActivity(settings);
			return;
		}
		launchInstaller();
	}

	public void launchInstaller() {
		// The pending marker is cleared before the installer is launched.
		activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
			.edit()
			.remove(PENDING_INSTALL_KEY)
			.apply();
		// The v parameter carries the release's version code, or seconds since the epoch when none
		// is known, so the URI changes from one release to the next.
		Uri contentUri = Uri.parse(
			"content://net.ralbezo.live.updates/update.apk"
				+ "?v=" + (latestUpdate == null
					? (int) (System.currentTimeMillis() / 1000L)
					: latestUpdate.versionCode)
		);
		Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		installer.setData(contentUri);
		installer.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
		// The read grant lets the installer open the content URI, and NEW_TASK allows starting it
		// from any context.
		installer.addFlags(
			Intent.FLAG_GRANT_READ_URI_PERMISSION |
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP
		);
		activity.startActivity(installer);
	}

	@SneakyThrows
	public static HttpURLConnection openConnection(String value) {
		URL url = new URL(value);
		// Only mirror hosts are accepted, and redirects are not followed, so a response can't move
		// the request to another host.
		if (!DisparoSecurity.isMirrorUrl(url)) {
			throw new Exception("hote refuse");
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		ConnectionConfigurator.checkOrigin(connection);
		connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
		connection.setReadTimeout(READ_TIMEOUT_MILLIS);
		connection.setInstanceFollowRedirects(false);
		// Asks for uncompressed bodies so the bytes read are the exact file bytes that get hashed.
		connection.setRequestProperty("Accept-Encoding", "identity");
		connection.setRequestProperty("User-Agent", "DisparoUpdater/1");
		return connection;
	}

	// Missing, timed-out, rate-limited and server-error responses are I/O
	// failures; any other non-200 status is refused.
	public static void checkResponse(HttpURLConnection connection, String label) throws IOException {
		int responseCode = connection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			return;
		}
		// Example: 503 or 429 throws IOException; 403, or a 302 that reaches here because
		// redirects are off, throws SecurityException.
		if (responseCode != 404 && responseCode != 408 && responseCode != 410 && responseCode != 429
			&& (responseCode < 500 || responseCode > 599)) {
			throw new SecurityException(label + " request refused: " + responseCode);
		}
		throw new IOException(label + " unavailable: " + responseCode);
	}

	public static String sha256(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream input = new FileInputStream(file)) {
			// The file is streamed through a 64 KiB buffer, so a large APK is never held in memory
			// whole.
			byte[] buffer = new byte[64 * 1024];
			while (true) {
				int read = input.read(buffer);
				if (read == -1) break;
				digest.update(buffer, 0, read);
			}
		}
		return toHex(digest.digest());
	}

	public void runOnUiThread(Runnable action) {
		// Activity.runOnUiThread runs the action at once when already on the UI thread and posts
		// it otherwise.
		activity.runOnUiThread(action);
	}

}
