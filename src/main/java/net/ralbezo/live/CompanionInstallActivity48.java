/*
 * Gets a signed companion package onto the device and then hands off to the main screen. onCreate
 * builds a card UI and reloads any saved release metadata, and offer() then chooses between the
 * ready screen, a recheck, or a download that starts on its own once. The download worker fetches
 * a JSON release feed and validates it, then streams the APK into a part file. It checks size,
 * SHA-256, package name, version and signer before renaming the file and storing the metadata,
 * then passes control to install() and the system installer. Worker threads reach widgets only
 * through ui(), and the busy flag allows one download or verification at a time.
 */
package net.ralbezo.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

import app.relay.Endpoints;
import app.relay.RelayTask;

/** Offers, downloads, verifies and installs the companion Cinema app. */
public final class CompanionInstallActivity48 extends Activity {
    /**
     * Feed address used by downloadWorker; open() still rejects it unless its path is exactly
     * /cinema/update.json on an accepted mirror.
     */
    private static final String FEED = Endpoints.urls[4];
    private Button action, cinemaButton;
    private TextView steps, status, footer;
    private ProgressBar progress;
    /**
     * Last validated release JSON; set from release.json at creation or after a download passes
     * verify, and cleared when re-verification fails so the next install downloads again.
     */
    private JSONObject release;
    /**
     * Volatile because worker threads read them: destroyed stops the download loop at its next
     * chunk, and busy is set on the UI thread and cleared by the ui callbacks.
     */
    private volatile boolean busy, destroyed;
    /**
     * autoStarted limits the automatic download to once per instance; foreground gates install();
     * the two pending flags record that control has gone to the settings screen or the installer.
     */
    private boolean autoStarted, foreground, permissionPending, installPending;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Restored flags stop offer() from auto-downloading again when the activity is recreated
        // while the user is in settings or the installer.
        permissionPending = saved != null && saved.getBoolean("permission");
        installPending = saved != null && saved.getBoolean("install");
        final ScrollView root = new ScrollView(this);
        root.setFillViewport(true);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xff102a30, 0xff102a30}));
        final FrameLayout shell = new FrameLayout(this);
        shell.setPadding(dp(20), dp(20), dp(20), dp(20));
        root.addView(shell, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Screen width in dp picks the layout, side by side at 700 dp or more; for example 1920 px
        // at density 2.0 is 960 dp, so wide.
        final int screenDp = (int) (getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density);
        final boolean wide = screenDp >= 700;
        final LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(dp(24), dp(22), dp(24), dp(22));
        final GradientDrawable card = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xff193e43, 0xff143238 });
        card.setCornerRadius(dp(24));
        card.setStroke(dp(1), 0xff456065);
        panel.setBackground(card);
        panel.setElevation(dp(18));

        final ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.devplayer_ribbon_mark);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        panel.addView(logo, new LinearLayout.LayoutParams(wide ? dp(220) : -1, dp(wide ? 140 : 70)));

        final LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setGravity(Gravity.CENTER_VERTICAL);
        if (wide) copy.setPadding(dp(24), 0, 0, 0);
        panel.addView(copy, new LinearLayout.LayoutParams(
                wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1f : 0f));
        copy.addView(label("More movies & series", 26, 0xfffef8eb));
        copy.addView(label("Movies and series in a dedicated cinema app.\n"
                + "No second activation needed.", 14, 0xffdddcd3));
        copy.addView(label("✓ Simple setup     ✓ Data preserved", 11, 0xffffb877));
        steps = label("LIVE ACTIVATED  ›  CINEMA  ›  READY", 10, 0xffb8c8c8);
        copy.addView(steps);
        status = label("Add Cinema to complete your Disparo experience.", 12, 0xffdddcd3);
        status.setMaxLines(3);
        copy.addView(status);
        // A maximum of 1000 lets downloadWorker report tenths of a percent.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        progress.setVisibility(View.GONE);
        progress.setProgressTintList(ColorStateList.valueOf(0xffffa55f));
        final LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5));
        progressParams.topMargin = dp(7);
        progressParams.bottomMargin = dp(7);
        copy.addView(progress, progressParams);

        action = new Button(this);
        action.setAllCaps(false);
        action.setTextColor(0xff112b30);
        action.setTextSize(16);
        action.setTypeface(null, android.graphics.Typeface.BOLD);
        action.setFocusableInTouchMode(true);
        action.setBackground(background(false));
        // Swaps between the focused and unfocused drawables so the focused button looks different
        // under D-pad navigation.
        action.setOnFocusChangeListener((fieldView, focused) ->
                fieldView.setBackground(background(focused)));
        final LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        actionLp.topMargin = dp(8);
        copy.addView(action, actionLp);

        // Secondary button stays hidden until ready() turns it into the companion launcher.
        cinemaButton = new Button(this);
        cinemaButton.setAllCaps(false);
        cinemaButton.setFocusableInTouchMode(true);
        cinemaButton.setTextColor(0xfffef8eb);
        cinemaButton.setTextSize(13);
        cinemaButton.setVisibility(View.GONE);
        cinemaButton.setBackground(secondary(false));
        cinemaButton.setOnFocusChangeListener((fieldView, focused) -> fieldView.setBackground(secondary(focused)));
        final LinearLayout.LayoutParams cinemaLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38));
        cinemaLp.topMargin = dp(6);
        copy.addView(cinemaButton, cinemaLp);
        footer = label("Android will ask you to confirm the installation.", 11, 0xffb4c6c6);
        copy.addView(footer);

        // Card width is capped at 860 dp and kept 40 dp under the screen width, matching the
        // shell's 20 dp padding on each side.
        shell.addView(panel, new FrameLayout.LayoutParams(
                dp(Math.min(860, screenDp - 40)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // Reuse release metadata stored by an earlier download, if any.
        try {
            // release.json sits beside cinema.apk in companion48. If the file is missing,
            // unreadable, not JSON or over 32768 bytes, release stays null, and install()
            // downloads first.
            File metadata = new File(new File(getFilesDir(),
                    "companion48/cinema.apk").getParentFile(), "release.json");
            if (metadata.isFile()) {
                try (InputStream in = new FileInputStream(metadata)) { release = new JSONObject(read(in, 32768)); }
            }
        } catch (Exception exception) {
            release = null;
        }
        offer();
        action.requestFocus();
    }

    /**
     * Reads installed(): version 5 or above shows ready, and -2 offers only a recheck and never a
     * download. Otherwise the button downloads, labelled Install when the package is absent (-1)
     * and Update for an older trusted version.
     */
    private void offer() {
        final int installed = installed(this);
        if (installed >= 5) { ready(); return; }
        if (installed == -2) {
            status.setText("Cinema could not be verified. Your existing installation has been preserved.");
            action.setText("Check again");
            action.setOnClickListener((clicked) -> offer());
            return;
        }
        action.setEnabled(true);
        action.setText(installed < 0 ? "Install Cinema" : "Update Cinema");
        action.setOnClickListener((clicked) -> download());
        if (installed >= 0) status.setText("Update Cinema. Your existing account and data will be kept.");
        // The automatic download fires once, and never while a transfer runs or the user is away
        // in settings or the installer.
        if (!autoStarted && !busy && !permissionPending && !installPending) {
            autoStarted = true;
            action.postDelayed(() -> {
                // Rechecked after the 350 ms delay because the activity may be finishing, or the
                // package may have been installed meanwhile.
                if (!destroyed && !isFinishing() && !busy && installed(this) < 5) download();
            }, 350);
        }
    }

    /**
     * Without release metadata, install() downloads instead. On Android 8.0 and later without
     * install permission, it opens the unknown-sources settings and relies on onResume to retry.
     * Otherwise it re-verifies the stored APK before the installer is launched.
     */
    private void install() {
        if (!foreground) return;
        if (release == null) { download(); return; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            permissionPending = true;
            status.setText("Allow Disparo to install Cinema, then return here.");
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {
                // Cleared so onResume does not retry when the settings screen could not be opened.
                permissionPending = false;
                status.setText("Open Android Settings and allow installations from Disparo, then try again.");
            }
            return;
        }
        // The busy check comes after the permission step; busy is cleared later by launchInstaller
        // or showVerificationFailed.
        if (busy) return;
        busy = true;
        action.setEnabled(false);
        status.setText("Checking Cinema before installation…");
        // The stored APK is hashed again on every install, on a worker thread because it may be up
        // to 262,144,000 bytes.
        new Thread(() -> verifyDownloadedApk(), "dev-companion-verify").start();
    }

    /**
     * busy is cleared again by finishVerified or showDownloadFailed, which the worker posts
     * through ui().
     */
    private void download() {
        if (busy) return;
        busy = true;
        action.setEnabled(false);
        cinemaButton.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        status.setText("Preparing Disparo Cinema…");
        new Thread(() -> downloadWorker(), "dev-companion-download").start();
    }

    /**
     * Data lands in cinema.part and replaces cinema.apk only after verify passes. Any exception
     * deletes the part file and shows the failure screen.
     */
    private void downloadWorker() {
        File apk = new File(getFilesDir(), "companion48/cinema.apk"), part =
                new File(apk.getParentFile(), "cinema.part");
        try {
            if (!apk.getParentFile().isDirectory() && !apk.getParentFile().mkdirs()) throw new Exception("Storage");
            JSONObject update;
            HttpURLConnection http = open(FEED);
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("Feed");
                // read() caps the feed body at 32768 bytes.
                try (InputStream in = http.getInputStream()) { update = new JSONObject(read(in, 32768)); }
            } finally { http.disconnect(); }
            validate(update);
            long size = update.getLong("size");
            // Needs the release size plus 32 MiB free; for example, a 100,000,000-byte release
            // needs 133,554,432 usable bytes.
            if (apk.getParentFile().getUsableSpace() < size + 32L * 1024L * 1024L) throw new Exception("Storage");
            http = open(update.getString("url"));
            long total;
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("Download");
                String length = http.getHeaderField("Content-Length");
                // Content-Length is optional, but when sent it must equal the declared size.
                total = length == null ? -1 : Long.parseLong(length);
                if (total >= 0 && total != size) throw new Exception("Length");
                // The whole transfer gets 300,000 ms, checked once per chunk; a stalled read is
                // bounded instead by the 15 s read timeout set in open().
                long read = 0, deadline = SystemClock.elapsedRealtime() + 300_000;
                try (InputStream in = http.getInputStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536]; int count;
                    while ((count = in.read(buffer)) != -1) {
                        // The running total is advanced inside this condition, so receiving more
                        // bytes than declared aborts before the chunk is written.
                        if (destroyed || SystemClock.elapsedRealtime() > deadline
                                || (read += count) > size) throw new Exception("Interrupted");
                        out.write(buffer, 0, count);
                        // Example: 52,428,800 of 104,857,600 bytes gives 500, shown as 50%. The
                        // value is a fresh local per chunk so the posted lambda can capture it.
                        int value = (int) (read * 1000 / size);
                        ui(() -> { progress.setProgress(value); status.setText("Downloading Cinema · "
                                + value / 10 + "%"); });
                    }
                    // A stream shorter than declared fails here, and sync pushes the bytes to
                    // storage before they are hashed.
                    if (read != size) throw new Exception("Length");
                    out.getFD().sync();
                }
            } finally { http.disconnect(); }
            verify(part, update);
            // The old copy is removed before the rename; if either step fails, the download is
            // reported as failed.
            if (apk.exists() && !apk.delete()) throw new Exception("Replace");
            if (!part.renameTo(apk)) throw new Exception("Rename");
            // AtomicFile commits with finishWrite or rolls back with failWrite, so a failed write
            // leaves the previous release.json in place.
            AtomicFile metadata = new AtomicFile(new File(apk.getParentFile(), "release.json"));
            FileOutputStream out = metadata.startWrite();
            try { out.write(update.toString().getBytes("UTF-8")); metadata.finishWrite(out); }
            catch (Exception ex) { metadata.failWrite(out); throw ex; }
            release = update;
            ui(this::finishVerified);
        } catch (Exception ex) {
            // Runs for every failure, including a rejected feed before any part file exists.
            part.delete();
            ui(this::showDownloadFailed);
        }
    }

    /**
     * Checks whatever release holds at run time against the stored cinema.apk.
     */
    private void verifyDownloadedApk() {
        try {
            verify(new File(getFilesDir(), "companion48/cinema.apk"), release);
            ui(this::launchInstaller);
        } catch (Exception ex) { ui(this::showVerificationFailed); }
    }

    /**
     * installPending is set before the installer starts so onSaveInstanceState keeps it. The
     * content URI is granted read access, and request code 4801 is matched in onActivityResult.
     */
    private void launchInstaller() {
        busy = false;
        action.setEnabled(true);
        installPending = true;
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(Uri.parse("content://net.ralbezo.live.companion.apk/cinema.apk"),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        try { startActivityForResult(intent, 4801); }
        catch (Exception ex) {
            installPending = false;
            status.setText("Android could not open the installer. Try again.");
            action.setText("Try again");
        }
    }

    /**
     * The button is rewired to install and install() runs at once; if the activity is not in the
     * foreground, the button is left for the user.
     */
    private void finishVerified() {
        busy = false;
        status.setText("Cinema verified. Confirm the Android installation to continue.");
        action.setEnabled(true);
        action.setText("Install Cinema");
        action.setOnClickListener((clicked) -> install());
        install();
    }

    private void showDownloadFailed() {
        busy = false;
        status.setText("Cinema could not be downloaded or verified. Check your connection and "
                + "available storage, then try again.");
        action.setEnabled(true);
        action.setText("Try again");
        action.setOnClickListener((clicked) -> download());
        action.requestFocus();
    }

    /**
     * Clearing release sends the next install() back through a full download.
     */
    private void showVerificationFailed() {
        release = null;
        busy = false;
        action.setEnabled(true);
        status.setText("Cinema verification failed. Download it again.");
        action.setText("Try again");
        action.setOnClickListener((clicked) -> download());
        action.requestFocus();
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the install request is handled here; the result code is ignored and installed()
        // decides the outcome.
        if (request != 4801) return;
        installPending = false;
        // Do not trust the installer result code alone; confirm the package Android actually trusts.
        if (installed(this) >= 5) ready();
        else {
            status.setText("Cinema installation was not completed. Try again to continue.");
            action.setText("Try again");
            action.setOnClickListener((clicked) -> install());
        }
    }

    private void openLive() {
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
        // one.
        startActivity(new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private HttpURLConnection open(String address) throws IOException {
        // Redirects are turned off so the URL checked below is the one actually fetched. Failures
        // throw SecurityException, which downloadWorker's catch turns into the download failure
        // screen.
        HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
        ConnectionConfigurator.checkOrigin(http);
        http.setInstanceFollowRedirects(false);
        final URL url = http.getURL();
        // Only the Cinema feed and release paths may be requested.
        if (!DisparoSecurity.isMirrorUrl(url) || url.getQuery() != null
                || !(url.getPath().equals("/cinema/update.json")
                || DisparoSecurity.isApkUrl(url, "/cinema/releases")))
            throw new SecurityException("Invalid Cinema address");
        // Each request carries the stored token as a bearer credential, and a token failing
        // isValidToken stops the request.
        final String token = EncryptedConfigStore.readConfig(this).optString("token");
        if (!DisparoSecurity.isValidToken(token)) throw new SecurityException("Activation required");
        http.setRequestProperty("Authorization", "Bearer " + token);
        http.setConnectTimeout(10000); http.setReadTimeout(15000);
        http.setRequestProperty("Cache-Control", "no-cache");
        http.setRequestProperty("Accept-Encoding", "identity"); // byte positions must match Content-Length
        http.setRequestProperty("User-Agent", "CinavoCompanion/1");
        return http;
    }

    /**
     * getInt, getLong and getString throw on missing keys, so an incomplete feed is rejected. Size
     * must be 1 to 262,144,000 bytes (250 MiB), and the hash must be 64 lowercase hex digits. The
     * signer digest must equal the pinned constant, and version_code must be at least 5.
     */
    private static void validate(JSONObject update) throws Exception {
        final int code = update.getInt("version_code");
        final long size = update.getLong("size");
        final String hash = update.getString("sha256"), signer = update.getString("certificate_sha256"),
                pkg = update.getString("package_name"), url = update.getString("url");
        if (code < 5 || size <= 0 || size > 262144000L
                || hash == null || !hash.matches("[0-9a-f]{64}") || !signer.equals(
                "85fc03217230a39c9cf7ddd87987263216ec00f4c587e332460c7a1d50fa7808") || !pkg.equals("net.ralbezo.cinema"))
            throw new Exception("Invalid release");
        // The URL must be https on Endpoints.urls[2] with no port, user info, query or fragment.
        // The raw path must equal the decoded path, so no percent escapes, and it must have the
        // form /cinema/releases/<digits>.apk. Parse errors, such as a null scheme, fall through to
        // the final throw.
        try {
            URI parsed = new URI(url);
            if (parsed.getScheme().equals("https")
                    && parsed.getHost().equals(Endpoints.urls[2]) && parsed.getPort() == -1
                    && parsed.getUserInfo() == null && parsed.getQuery() == null
                    && parsed.getFragment() == null
                    && parsed.getRawPath().equals(parsed.getPath())
                    && parsed.getPath().matches("/cinema/releases/[0-9]+\\.apk")) return;
        } catch (Exception ignored) {}
        throw new Exception("Invalid release");
    }

    private void verify(File file, JSONObject update) throws Exception {
        // validate runs again because verify also checks metadata read back from disk.
        validate(update);
        if (file.length() != update.getLong("size")) throw new Exception("Length");
        MessageDigest sum = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int count;
            while ((count = in.read(buffer)) != -1) sum.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        // item & 0xff gives 0 to 255, so every byte becomes two hex digits; byte -1 becomes "ff".
        for (byte item : sum.digest()) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        if (!hex.toString().equals(update.getString("sha256"))) throw new Exception("Hash");

        // API 28 and later use signing certificates, older releases legacy signatures, and in both
        // cases the first signer is taken.
        PackageInfo archive = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES);
        Signature signer = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && archive != null && archive.signingInfo != null
                && archive.signingInfo.getApkContentsSigners() != null
                && archive.signingInfo.getApkContentsSigners().length > 0)
            signer = archive.signingInfo.getApkContentsSigners()[0];
        else
        if (archive != null && archive.signatures != null && archive.signatures.length > 0)
            signer = archive.signatures[0];
        // If the API 28 path found no signer, the archive is read again with GET_SIGNATURES.
        if (signer == null) {
            archive = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            if (archive != null && archive.signatures != null && archive.signatures.length > 0)
                signer = archive.signatures[0];
        }
        // The archive must match the feed's package name and exact version code, and must have a
        // signer.
        if (archive == null || !"net.ralbezo.cinema".equals(archive.packageName)
                || archive.versionCode != update.getInt("version_code") || signer == null)
            throw new Exception("Package");
        // The signer certificate's SHA-256 must match the same pinned digest that validate
        // requires in the feed.
        hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()))
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        if (!hex.toString().equals("85fc03217230a39c9cf7ddd87987263216ec00f4c587e332460c7a1d50fa7808"))
            throw new Exception("Certificate");
        final int existing = installed(this);
        // Rejects when the installed copy has a mismatched signer or a higher version, blocking
        // downgrades. An absent package (-1) or an equal version is allowed.
        if (existing == -2 || existing > archive.versionCode) throw new Exception("Existing package");
    }

    /**
     * Clears busy and shows both launch buttons; reached from offer, onResume and
     * onActivityResult.
     */
    private void ready() {
        busy = false;
        progress.setVisibility(View.GONE);
        steps.setText("LIVE ✓   ·   CINEMA ✓   ·   READY");
        status.setText("Cinema is ready. Live opens first.");
        footer.setText("Cinema stays available from your apps.");
        action.setEnabled(true);
        action.setText("Open Live");
        action.setOnClickListener((clicked) -> openLive());
        cinemaButton.setText("Open Cinema");
        cinemaButton.setOnClickListener((clicked) -> launchCinema());
        cinemaButton.setVisibility(View.VISIBLE);
        action.requestFocus();
    }
    private void launchCinema() {
        // Rechecks first, because the package may have been removed since ready() was shown.
        if (installed(this) < 5) { offer(); return; }
        // Prefers the leanback launcher entry and falls back to the normal launcher intent.
        Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage("net.ralbezo.cinema");
        if (intent == null) intent = getPackageManager().getLaunchIntentForPackage("net.ralbezo.cinema");
        if (intent != null) { startActivity(intent); finish(); }
        else status.setText("Open Disparo Cinema from your apps.");
    }

    /**
     * True for an absent package (-1), an untrusted one (-2) or any trusted version below 5.
     */
    public static boolean needed(Context context) { return installed(context) < 5; }

    /** Returns the installed Cinema version code, -1 when it is missing, -2 when its signer does not match. */
    public static int installed(Context context) {
        // The version is returned only when the signature hash equals the pinned constant. Any
        // exception other than a missing package maps to -2, so lookup errors are treated like a
        // signer mismatch.
        try {
            final PackageInfo info = context.getPackageManager()
                    .getPackageInfo("net.ralbezo.cinema", 0);
            final String signer = CompanionAccount48.getCinemaSignatureHash(
                    context.getPackageManager());
            return "85fc03217230a39c9cf7ddd87987263216ec00f4c587e332460c7a1d50fa7808".equals(signer)
                    ? info.versionCode : -2;
        } catch (PackageManager.NameNotFoundException ex) { return -1; }
        catch (Exception ex) { return -2; }
    }

    /**
     * Throws as soon as the next chunk would pass the limit; with 32768, 32000 bytes buffered plus
     * 4096 read gives 36096 and fails. The result is decoded as UTF-8.
     */
    private static String read(InputStream in, int limit) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
        while ((n = in.read(b)) != -1) {
            if (out.size() + n > limit) throw new Exception("Response too large");
            out.write(b, 0, n);
        }
        return out.toString("UTF-8");
    }

    private TextView label(String text, int size, int color) {
        final TextView item = new TextView(this); item.setText(text); item.setTextSize(size);
        item.setTextColor(color); item.setPadding(0, dp(3), 0, dp(3));
        // Only sizes of 24 and up are bold, so just the 26-point title.
        if (size >= 24) item.setTypeface(null, android.graphics.Typeface.BOLD); return item;
    }

    /**
     * Primary button gradient; focus lightens both colours and draws a 2 dp light stroke.
     */
    private Drawable background(boolean focused) {
        final GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { focused ? 0xffffc591 : 0xffffad70,
                        focused ? 0xffffb777 : 0xfff19c62 });
        drawable.setCornerRadius(dp(11));
        drawable.setStroke(dp(focused ? 2 : 1), focused ? 0xfffef8eb : 0xffffac73);
        return drawable;
    }

    /**
     * Secondary button fill; focus lightens the colour and adds a 2 dp orange stroke.
     */
    private Drawable secondary(boolean focused) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(10));
        drawable.setColor(focused ? 0xff37575c : 0xff1b373d);
        drawable.setStroke(dp(focused ? 2 : 1), focused ? 0xffffc591 : 0xff476267);
        return drawable;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; 20 dp at density 2.75 gives 55 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Every widget change from the worker threads is posted to the UI thread through here.
     */
    private void ui(Runnable task) { runOnUiThread(new RelayTask(this, task, 3)); }

    // Static bridges into the private code above, for RelayTask type 3 and the listener, step and
    // progress classes (InstallClickListener, InstallFocusListener, InstallStepAction,
    // BridgeTaskRunnable kind 0).
    /** Runs a posted widget update only while the activity is alive. */
    public static void runIfAlive(CompanionInstallActivity48 a, Runnable task) { if (!a.destroyed && !a.isDestroyed()) task.run(); }
    static void updateDownloadProgress(CompanionInstallActivity48 a, int value) { a.progress.setProgress(value); a.status.setText("Downloading Cinema · " + value / 10 + "%"); }
    static void applyPrimaryBackground(CompanionInstallActivity48 a, View v, boolean focused) { v.setBackground(a.background(focused)); }
    static void applySecondaryBackground(CompanionInstallActivity48 a, View v, boolean focused) { v.setBackground(a.secondary(focused)); }
    static void triggerInstall(CompanionInstallActivity48 a, View v) { a.install(); }
    static void markAndOpenLive(CompanionInstallActivity48 a, View v) { a.openLive(); }
    static void reoffer(CompanionInstallActivity48 a, View v) { a.offer(); }
    static void downloadClick(CompanionInstallActivity48 a, View v) { a.download(); }
    static void downloadRetryClick(CompanionInstallActivity48 a, View v) { a.download(); }
    static void openLiveClick(CompanionInstallActivity48 a, View v) { a.openLive(); }
    static void launchCinema(CompanionInstallActivity48 a, View v) { a.launchCinema(); }
    static void retryInstall(CompanionInstallActivity48 a, View v) { a.install(); }
    static void downloadRetry(CompanionInstallActivity48 a, View v) { a.download(); }
    static void onResumeInstallClick(CompanionInstallActivity48 a, View v) { a.install(); }
    /** The installer-return check of onActivityResult; its result code is ignored there. */
    static void onConfirmTimeout(CompanionInstallActivity48 a) { a.onActivityResult(4801, RESULT_CANCELED, null); }
    /** The same recheck as offer()'s delayed automatic download. */
    static void checkInstalled(CompanionInstallActivity48 a) { if (!a.destroyed && !a.isFinishing() && !a.busy && installed(a) < 5) a.download(); }
    static void updateStatus(CompanionInstallActivity48 a) { a.offer(); }
    static void startInstall(CompanionInstallActivity48 a) { a.install(); }
    static void retryInstall(CompanionInstallActivity48 a) { a.install(); }
    static void closeScreen(CompanionInstallActivity48 a) { a.finish(); }
    /** Deletes a leftover partial download. */
    static void cleanup(CompanionInstallActivity48 a) { new File(a.getFilesDir(), "companion48/cinema.part").delete(); }
    @Override public void onResume() {
        // Any installed trusted version wins and clears both pending flags. After a return from
        // settings, permission is checked again: if granted, install() runs; if not, the user is
        // asked to retry.
        super.onResume(); foreground = true; if (action == null) return;
        final int version = Build.VERSION.SDK_INT; if (installed(this) >= 5) { permissionPending = false; installPending = false; ready(); return; }
        if (permissionPending) {
            permissionPending = false;
            if (version >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                status.setText("Installation permission was not granted. Try again to install Cinema.");
                action.setText("Try again");
                action.setOnClickListener((clicked) -> install());
            } else install();
        }
    }
    /**
     * With foreground false, install() ignores calls such as finishVerified's while the activity
     * is in the background.
     */
    @Override public void onPause() { foreground = false; super.onPause(); }
    @Override public void onSaveInstanceState(Bundle state) {
        // Saved so a recreated instance does not auto-download and does not lose the pending
        // states.
        state.putBoolean("permission", permissionPending); state.putBoolean("install", installPending);
        super.onSaveInstanceState(state);
    }
    /**
     * Set so a running download stops at its next chunk and reports failure.
     */
    @Override public void onDestroy() { destroyed = true; super.onDestroy(); }
}
