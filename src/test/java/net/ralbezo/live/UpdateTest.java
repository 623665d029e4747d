/*
 * Tests the update path of MainActivity's UpdateManager against the stub mirrors started in
 * start(). Before each test a fresh activity is built. pump() steps the main looper, with fake
 * time following real time, and records each new script the WebView evaluates, so updates() can
 * pick out the receiveUpdateInfo28 calls. error() turns a thrown exception into its message, which
 * is how refusals are asserted by their text. info() and archive() build manifests and package
 * records that differ in one field, so version, size, hash, package and signer checks can be
 * driven one at a time.
 */
package net.ralbezo.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.ralbezo.stub.ProviderServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Update check, download, verification, install, resume and cleanup against the mirrors. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    ActivityController<MainActivity> controller;
    MainActivity a;
    UpdateManager u;
    ShadowPackageManager pm;
    /**
     * Every distinct script object seen by pump, in order; last holds the most recent one.
     */
    final List<String> js = new ArrayList<>();
    String last;

    @Before
    public void start() {
        ProviderServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        u = a.updateManager;
        pm = shadowOf(a.getPackageManager());
    }

    /** Runs the main looper task by task, fake time following real time, calling afterTask after each, until done holds. */
    static void until(BooleanSupplier done, Runnable afterTask) throws InterruptedException {
        // 1500 rounds of 20 ms bound the wait to about 30 s of real time, plus task time, before
        // the test fails.
        for (int i = 0; i < 1500; i++) {
            // All due tasks run before done is checked, so a condition set by a task is seen in
            // the same round.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                afterTask.run();
            }
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
            // Moves the looper clock by the 20 ms just slept, so delayed posts come due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
        fail("timed out");
    }

    /** until(), keeping each script sent to the page. */
    void pump(BooleanSupplier done) throws InterruptedException {
        until(done, () -> {
            String s = shadowOf(a.webView).getLastEvaluatedJavascript();
            // Compared by reference, so a new script object is recorded even when its text repeats
            // an earlier one. This is how two identical update messages are both counted.
            if (s != null && s != last) js.add(last = s);
        });
    }

    List<String> updates() {
        List<String> out = new ArrayList<>();
        for (String s : js) if (s.contains("receiveUpdateInfo28(")) out.add(s);
        return out;
    }

    /**
     * A null statusText counts as not failed.
     */
    boolean failed() { return u.statusText != null && "Verification failed".contentEquals(u.statusText.getText()); }

    interface Step { void run() throws Exception; }

    /** The message of what the step throws, or null. */
    static String error(Step step) {
        // Returns null both when the step completes and when the exception carries no message.
        try { step.run(); } catch (Exception e) { return e.getMessage(); }
        return null;
    }

    static UpdateInfo info(UpdateInfo m, int code, long size, String sha) {
        UpdateInfo i = new UpdateInfo();
        // Copies name and URL from m and takes code, size and hash as given, so one field at a
        // time can be made wrong.
        i.versionCode = code; i.versionName = m.versionName; i.apkUrl = m.apkUrl; i.size = size; i.sha256 = sha;
        return i;
    }

    static PackageInfo archive(String name, int code) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.versionCode = code;
        // A signature of bytes 1, 2, 3, which verifyApk refuses with "signature APK" once package
        // and version match.
        p.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        return p;
    }

    @Test
    public void pageLoadChecksMirrorsDownloadsRefusesTheUnsignedApkAndAnswersManualChecks() throws Exception {
        File dir = CinavoUpdateProvider.getUpdatesDir(a);
        File stalePart = new File(dir, "devplayer-update.apk.part"), staleApk = new File(dir, "devplayer-update.apk");
        // Leftover part and APK files put in place before the page loads must be gone once the
        // check and download end.
        assertTrue(stalePart.createNewFile() && staleApk.createNewFile());
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, MainActivity.APP_URL);
        // The served archive fails verification, so pump waits for that status.
        pump(this::failed);
        // DeferredAction 2 checked, RelayTask 8 told the page, UpdateDialogBuilder 0 showed the overlay and downloaded.
        assertEquals(1, updates().size());
        // From the page-load check, the state reaches the page as a quoted JSON string: available,
        // 101, 1.0.1.
        assertTrue(updates().get(0), updates().get(0).contains("receiveUpdateInfo28(\"{\\\"state\\\":\\\"available\\\",\\\"version_code\\\":101,\\\"version_name\\\":\\\"1.0.1\\\"}\")"));
        assertSame(a.rootLayout, u.overlay.getParent());
        // The bar reached 1000 before the failed verification left an enabled "Try again" and busy
        // cleared.
        assertEquals(1000, u.progressBar.getProgress());
        assertEquals("Try again", u.downloadButton.getText().toString());
        assertTrue(u.downloadButton.isEnabled() && !u.busy);
        // The refused file is removed as well: no downloadedApk and an empty updates dir.
        assertFalse(stalePart.exists() || staleApk.exists());
        assertNull(u.downloadedApk);
        assertEquals(0, dir.list().length);

        // Manual check from the page while one runs (busy held here, so the worker cannot end it first): the known
        // release comes back at once; then a manual check that runs.
        View first = u.overlay;
        u.busy = true;
        a.cinavoBridge.checkForUpdates();
        pump(() -> ShadowToast.showedToast("Already checking for updates…"));
        u.busy = false;
        a.cinavoBridge.checkForUpdates();
        // Waits for a new overlay replacing the first one and for that run's failed verification.
        pump(() -> u.overlay != first && failed());
        assertTrue(ShadowToast.showedToast("Checking for updates…") && ShadowToast.showedToast("Already checking for updates…"));
        // Three messages: the first check, the busy reply repeating it, and the new run.
        assertEquals(3, updates().size());
        assertEquals(updates().get(0), updates().get(1));
        assertNull(first.getParent());
        assertSame(a.rootLayout, u.overlay.getParent());

        // "Try again" (OwnerClickListener 3) downloads again; focus redraws the button borders (FocusBorderListener).
        u.downloadButton.performClick();
        // Disabled while the retry runs.
        assertFalse(u.downloadButton.isEnabled());
        pump(this::failed);
        GradientDrawable border = (GradientDrawable) u.downloadButton.getBackground(), later = (GradientDrawable) u.laterButton.getBackground();
        u.downloadButton.getOnFocusChangeListener().onFocusChange(u.downloadButton, true);
        u.laterButton.getOnFocusChangeListener().onFocusChange(u.laterButton, true);
        // Focused, the download button gets a 3 dp border and the later button the asserted stroke
        // colour; unfocused, they return to 0 and 1 dp.
        assertEquals(u.dpToPx(3), shadowOf(border).getStrokeWidth());
        assertEquals(0xFFE8CF9A, shadowOf(later).getStrokeColor());
        u.downloadButton.getOnFocusChangeListener().onFocusChange(u.downloadButton, false);
        u.laterButton.getOnFocusChangeListener().onFocusChange(u.laterButton, false);
        assertEquals(0, shadowOf(border).getStrokeWidth());
        assertEquals(u.dpToPx(1), shadowOf(later).getStrokeWidth());
        // The step after a passed verification (UpdateDialogTask 6), on a file put in place: the install starts.
        File placed = new File(dir, "devplayer-update.apk");
        Files.write(placed.toPath(), new byte[] {1});
        // A one-byte file set as downloadedApk, with install permission granted, lets task 6 go
        // straight to the installer intent.
        u.downloadedApk = placed;
        pm.setCanRequestPackageInstalls(true);
        new UpdateDialogTask(u, 6).run();
        assertEquals("Mise à jour vérifiée · Installation…", u.statusText.getText().toString());
        assertEquals("Installer maintenant", u.downloadButton.getText().toString());
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(a).getNextStartedActivity().getAction());
        // "Plus tard" (OwnerClickListener 1) removes the overlay.
        View shown = u.overlay;
        u.laterButton.performClick();
        assertNull(u.overlay);
        assertNull(shown.getParent());
    }

    @Test
    public void pageBridgeGetsTheStateAndAnInstalledReleaseReadsCurrent() throws Exception {
        a.cinavoBridge.getUpdateInfo();
        // Waits until the page has a message and the started flag has dropped.
        pump(() -> !updates().isEmpty() && !u.started.get());
        // Asked through the bridge, the state arrives as a JSON object rather than a quoted
        // string.
        assertEquals("window.receiveUpdateInfo28&&window.receiveUpdateInfo28({\"state\":\"available\",\"version_code\":101,\"version_name\":\"1.0.1\"})", updates().get(0));
        // Only versionCode is raised to 101, which makes the manifest release current; the toast
        // still names the old version name, 1.0.0.
        pm.getInternalMutablePackageInfo(a.getPackageName()).versionCode = 101;
        a.pageLoaded = true;
        a.cinavoBridge.checkForUpdates();
        pump(() -> ShadowToast.showedToast("Disparo is up to date (1.0.0)"));
        assertTrue(updates().get(1).contains("{\\\"state\\\":\\\"current\\\",\\\"version_code\\\":101"));
        assertNull(u.overlay);
        // A current release leaves no overlay and no stored latestUpdate.
        assertNull(u.latestUpdate);
    }

    @Test
    public void refusedManifestFieldsLeaveTheServiceUnavailable() throws Exception {
        // The mirrors pointed at the refused feeds of stubs/data/updates.json, each failing one check of the manifest.
        String[][] refused = {{"package", "package manifeste"}, {"certificate", "certificat manifeste"},
                {"url", "url refusee"}, {"size", "metadonnees invalides"}};
        // MIRRORS is a shared static array; it is cloned here and copied back in finally so other
        // tests see the real mirrors.
        String[] mirrors = DisparoSecurity.MIRRORS.clone();
        try {
            for (String[] r : refused) {
                // Every mirror slot points at the same refused feed, so fetchManifest fails on
                // that feed's one check with the message paired to it.
                Arrays.fill(DisparoSecurity.MIRRORS, "https://alpha.example/refused/" + r[0]);
                assertEquals(r[0], r[1], error(u::fetchManifest));
            }
            a.pageLoaded = true;
            a.cinavoBridge.checkForUpdates();
            pump(() -> ShadowToast.showedToast("Update service unavailable"));
            a.cinavoBridge.getUpdateInfo();
            pump(() -> updates().size() == 2 && !u.started.get());
        } finally {
            System.arraycopy(mirrors, 0, DisparoSecurity.MIRRORS, 0, mirrors.length);
        }
        // The manual check's message is a quoted string and the bridge request's a JSON object,
        // both unavailable.
        assertEquals("window.receiveUpdateInfo28&&window.receiveUpdateInfo28(\"{\\\"state\\\":\\\"unavailable\\\"}\")", updates().get(0));
        assertEquals("window.receiveUpdateInfo28&&window.receiveUpdateInfo28({\"state\":\"unavailable\"})", updates().get(1));
        assertNull(u.overlay);
        assertFalse(u.busy);
    }

    @Test
    public void mirrorsDownloadAndVerificationRefuseWhatDoesNotMatch() throws Exception {
        // Manifest: a missing file (404) moves to the next mirror, a refusal (401) stops, a foreign host is refused.
        UpdateInfo m = (UpdateInfo) DisparoSecurity.fetchFromMirrors(new String[] {"https://alpha.example/live/none.json",
                "https://beta.example/live/update.json"}, new UpdateManifestFetcher(u));
        assertEquals(101, m.versionCode);
        // A 401 on the first mirror ends the walk with its status, even though the second mirror
        // would answer.
        assertEquals("manifest request refused: 401", error(() -> DisparoSecurity.fetchFromMirrors(new String[] {
                "https://alpha.example/cinema/update.json", "https://beta.example/live/update.json"}, new UpdateManifestFetcher(u))));
        assertEquals("hote refuse", error(() -> UpdateManager.openConnection("https://gamma.example/live/update.json")));
        File part = new File(CinavoUpdateProvider.getUpdatesDir(a), "devplayer-update.apk.part");
        UpdateInfo foreign = info(m, 101, m.size, m.sha256);
        foreign.apkUrl = "https://gamma.example/live/releases/101.apk";
        // An apkUrl on a host outside the allowed set makes downloadApk fail as an invalid
        // archive.
        assertEquals("Invalid update archive", error(() -> u.downloadApk(part, foreign)));
        // Archive: the declared size and the hash must match, or the partial file goes.
        assertEquals("taille http", error(() -> DisparoSecurity.fetchFromMirrors(new String[] {m.apkUrl}, new ApkDownloader(u, info(m, 101, m.size + 1, m.sha256), part))));
        assertFalse(part.exists());
        // A hash altered by swapping a for b and 0 for 1 is refused, and the part goes too.
        assertEquals("empreinte", error(() -> DisparoSecurity.fetchFromMirrors(new String[] {m.apkUrl}, new ApkDownloader(u, info(m, 101, m.size, m.sha256.replace('a', 'b').replace('0', '1')), part))));
        assertFalse(part.exists());
        // With the manifest's own size and hash the file is kept, and its length and SHA-256
        // match.
        u.downloadApk(part, m);
        assertEquals(m.size, part.length());
        assertEquals(m.sha256, UpdateManager.sha256(part));
        // Verification: the served archive is no package; declared as one, it must be this package, the manifest's newer version and the pinned signer.
        assertEquals("package APK", error(() -> u.verifyApk(part, m)));
        String path = part.getAbsolutePath();
        pm.setPackageArchiveInfo(path, archive("net.ralbezo.other", 101));
        assertEquals("package APK", error(() -> u.verifyApk(part, m)));
        pm.setPackageArchiveInfo(path, archive(UpdateManager.PACKAGE_NAME, 102));
        // The archive's code must match the manifest's: 102 against 101 fails, and even a match
        // fails when both are 100.
        assertEquals("version APK", error(() -> u.verifyApk(part, m)));
        pm.setPackageArchiveInfo(path, archive(UpdateManager.PACKAGE_NAME, 100));
        assertEquals("version APK", error(() -> u.verifyApk(part, info(m, 100, m.size, m.sha256))));
        pm.setPackageArchiveInfo(path, archive(UpdateManager.PACKAGE_NAME, 101));
        assertEquals("signature APK", error(() -> u.verifyApk(part, m)));
    }

    @Test
    public void installAsksPermissionResumesThenLaunchesTheInstallerOnTheProvider() throws Exception {
        // A real download of the manifest's release, so the later provider read has a file to
        // compare.
        u.latestUpdate = u.fetchManifest();
        File apk = new File(CinavoUpdateProvider.getUpdatesDir(a), "devplayer-update.apk");
        u.downloadApk(apk, u.latestUpdate);
        u.downloadedApk = apk;
        SharedPreferences prefs = a.getSharedPreferences(UpdateManager.PREFERENCES, Context.MODE_PRIVATE);
        // Without install permission, installIfAllowed opens the unknown-sources settings for this
        // package and stores a pending install.
        pm.setCanRequestPackageInstalls(false);
        u.installIfAllowed();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:net.ralbezo.live", settings.getDataString());
        assertTrue(u.awaitingInstallPermission && prefs.getBoolean(UpdateManager.PENDING_INSTALL_KEY, false));
        // Back from the settings screen: UpdateDialogTask 1 re-checks the stored APK, which the signer check refuses.
        controller.pause().resume();
        // Waits until busy clears and the pending key is removed outright, not just set false.
        pump(() -> !u.busy && !prefs.contains(UpdateManager.PENDING_INSTALL_KEY));
        assertFalse(u.awaitingInstallPermission);
        assertNull(shadowOf(a).getNextStartedActivity());
        // The installer intent and the provider that serves it (the file is put in place by the test).
        pm.setCanRequestPackageInstalls(true);
        // The pending flag set again must be cleared once the installer intent starts.
        prefs.edit().putBoolean(UpdateManager.PENDING_INSTALL_KEY, true).commit();
        u.installIfAllowed();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The content URI carries the version as v=101. Read permission is granted and the intent
        // marks the source as known.
        assertEquals("content://net.ralbezo.live.updates/update.apk?v=101", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 && install.getBooleanExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false));
        assertFalse(prefs.contains(UpdateManager.PENDING_INSTALL_KEY));
        ContentResolver resolver = a.getContentResolver();
        // Read through the descriptor: closing a ParcelFileDescriptor needs java.io opened to Robolectric on this JVM.
        try (InputStream in = new FileInputStream(resolver.openFileDescriptor(install.getData(), "r").getFileDescriptor())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        try (Cursor c = resolver.query(install.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The provider reports a fixed display name and the APK's byte length.
            assertEquals("Cinavo-update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        Uri other = Uri.parse("content://net.ralbezo.live.updates/other.apk");
        // Any other path gets a null cursor and "route refusee"; write mode on the real URI gets
        // "lecture seule".
        assertNull(resolver.query(other, null, null, null, null));
        assertEquals("route refusee", error(() -> resolver.openFileDescriptor(other, "r")));
        assertEquals("lecture seule", error(() -> resolver.openFileDescriptor(install.getData(), "w")));
    }

    @Test
    public void cleanupKeepsOnlyANewerApkOfThisPackageInItsBucket() throws Exception {
        SharedPreferences prefs = a.getSharedPreferences(UpdateManager.PREFERENCES, Context.MODE_PRIVATE);
        File cache = CinavoUpdateProvider.getUpdatesDir(a), files = new File(a.getFilesDir(), "updates"),
                external = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(files.mkdirs());
        File newer = new File(cache, "devplayer-update.apk"), same = new File(files, "devplayer-update.apk"),
                outside = new File(external, "devplayer-update.apk"), part = new File(cache, "devplayer-update.apk.part"),
                oldPart = new File(files, "devplayer-update.apk.part");
        for (File f : new File[] {newer, same, outside, part, oldPart}) assertTrue(f.createNewFile());
        pm.setPackageArchiveInfo(newer.getAbsolutePath(), archive(UpdateManager.PACKAGE_NAME, 101));
        pm.setPackageArchiveInfo(same.getAbsolutePath(), archive(UpdateManager.PACKAGE_NAME, 100));
        pm.setPackageArchiveInfo(outside.getAbsolutePath(), archive(UpdateManager.PACKAGE_NAME, 101));
        // While an install is pending: a recent partial download and the external copy stay.
        prefs.edit().putBoolean(UpdateManager.PENDING_INSTALL_KEY, true).commit();
        // oldPart is dated one minute past MAX_DOWNLOAD_MILLIS, while the cache part keeps its
        // current time.
        assertTrue(oldPart.setLastModified(System.currentTimeMillis() - UpdateManager.MAX_DOWNLOAD_MILLIS - 60_000));
        // BackgroundTask 0 runs the cleanup. With an install pending, the newer cache APK, the
        // external copy and the recent part stay; the version-100 APK in the files dir and the
        // stale part go.
        new BackgroundTask(a.getApplicationContext(), 0).run();
        assertTrue(newer.exists() && outside.exists() && part.exists());
        assertFalse(same.exists() || oldPart.exists());
        prefs.edit().remove(UpdateManager.PENDING_INSTALL_KEY).commit();
        // Without the pending flag, the external copy and the cache part are removed too, and only
        // the newer APK in the cache dir remains.
        new BackgroundTask(a.getApplicationContext(), 0).run();
        assertTrue(newer.exists());
        assertFalse(outside.exists() || part.exists());
    }

    @Test
    public void aReleaseFoundWhileTheActivityFinishesDownloadsWithoutTheOverlay() throws Exception {
        // UpdateDialogBuilder 0 then skips the overlay; startDownload and UpdateDialogTask 7 used to dereference its missing widgets.
        u.checkForUpdates(false);
        a.finish();
        pump(() -> u.latestUpdate != null && !u.busy);
        // A real 100 ms pause and a second pump let any download that the check started run to its
        // end.
        Thread.sleep(100);
        pump(() -> !u.busy);
        assertNull(u.overlay);
        assertNull(u.downloadedApk);
        // Nothing is left behind: no overlay, no downloaded APK and an empty updates dir.
        assertEquals(0, CinavoUpdateProvider.getUpdatesDir(a).list().length);
    }
}
