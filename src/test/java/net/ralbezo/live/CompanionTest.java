/*
 * Robolectric tests for the companion flow: MainActivity prompting CompanionInstallActivity48,
 * that activity downloading a feed and APK from the stub server and checking the package signer,
 * the read-only APK content provider, and the account provider's caller checks. Each test first
 * runs activated, which starts ProviderServer and stores an activation with TOKEN, so downloads
 * made during the test carry the account token. The helpers walk the decor view tree to read all
 * text and find buttons by their label, so the assertions follow what the screen shows rather than
 * view ids.
 */
package net.ralbezo.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import app.relay.Endpoints;
import net.ralbezo.stub.ProviderServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** The companion prompt and install screen against the mirrors, its APK provider and its account provider. */
@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    static final String TOKEN = "dspr.live.8f14e45fceea167a5a36dedd4bea2543"; // the active account of stubs/data/accounts.json
    Application app;
    /**
     * Shadow of the package manager, used to install fake packages, set the answer to the
     * install-permission check and map a uid to package names.
     */
    ShadowPackageManager pm;

    @Before
    public void activated() throws Exception {
        ProviderServer.start();
        app = RuntimeEnvironment.getApplication();
        pm = shadowOf(app.getPackageManager());
        // Reset before saving, since static fields can carry over from an earlier test and the
        // activation below must be the only one in effect.
        EncryptedConfigStore.cachedJson = null;
        EncryptedConfigStore.saveActivation(app, "https://portal.example", TOKEN, true);
    }

    /**
     * Depth-first concatenation of every TextView's text, one per line; a Button is a TextView, so
     * button labels are included, and a view with no text adds nothing.
     */
    static String texts(View v) {
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /** The first view under v that matches, or null. */
    static View find(View v, Predicate<View> match) {
        // Pre-order search: the view itself is tested before its children, and the loop condition
        // stops at once for a view that is not a ViewGroup.
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The button that the install screen shows with this text. */
    static View button(View root, String text) {
        // contentEquals compares the CharSequence itself, so the match works whatever CharSequence
        // type the button holds.
        return find(root, v -> v instanceof Button && text.contentEquals(((Button) v).getText()));
    }

    static void waitFor(View root, String text) throws InterruptedException {
        // Repeats the text check through UpdateTest.until with an empty action between tries, so
        // the test waits for work done off the main thread.
        UpdateTest.until(() -> texts(root).contains(text), () -> { });
    }

    static void installUntrustedCinema(ShadowPackageManager pm) {
        PackageInfo cinema = new PackageInfo();
        cinema.packageName = "net.ralbezo.cinema";
        // The one three-byte signature is not the signer the app accepts; the tests below expect
        // installed(app) to report -2 for this package.
        cinema.versionCode = 7;
        cinema.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        pm.installPackage(cinema);
    }

    @Test
    public void promptOpensTheCompanionWhichDownloadsFromTheMirrorAndRefusesTheUnsignedCinema() throws Exception {
        // Launched without an intent, as a plain first start.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper clock 1.5 s, the wait after which the test expects the prompt
        // to have been started.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        Intent prompt = shadowOf(a).getNextStartedActivity();
        assertEquals(CompanionInstallActivity48.class.getName(), prompt.getComponent().getClassName());
        // The activity is built from the very intent the prompt started.
        CompanionInstallActivity48 c = Robolectric.buildActivity(CompanionInstallActivity48.class, prompt).setup().get();
        View root = c.getWindow().getDecorView();
        assertTrue(texts(root).contains("Install Cinema"));
        // The download starts by itself: feed and APK from the mirror with the account's token, then the package check refuses it.
        waitFor(root, "Cinema could not be downloaded or verified.");
        // The bar stands at 1000 once the download has ended, even though the package check then
        // refused it.
        assertEquals(1000, ((ProgressBar) find(root, v -> v instanceof ProgressBar)).getProgress());
        assertTrue(texts(root).contains("Try again"));
        // list() would return null and fail if the folder were missing, so this also requires the
        // folder to exist while the refused files are gone.
        assertEquals(0, new File(c.getFilesDir(), "companion48").list().length);
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        // A second wait must not start the prompt again.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void permissionAndVerificationAroundTheSignerCheckThenTheProvider() throws Exception {
        // A release stored by an earlier download: the feed and the APK as the mirror serves them.
        File dir = new File(app.getFilesDir(), "companion48"), apk = new File(dir, "cinema.apk");
        // mkdirs returning true shows that no earlier run left the folder behind.
        assertTrue(dir.mkdirs());
        // The feed comes from the endpoint at index 4 of Endpoints.urls, fetched with the token,
        // and is stored as the activity would store it.
        String feed = ConnectionConfigurator.fetchJson(Endpoints.urls[4], TOKEN, null);
        Files.write(new File(dir, "release.json").toPath(), feed.getBytes(StandardCharsets.UTF_8));
        // The APK URL named in the feed is downloaded into cinema.apk next to release.json.
        assertTrue(ConnectionConfigurator.downloadFile(new JSONObject(feed).getString("url"), TOKEN, apk));
        // With the install permission refused, the restored activity shows the permission message
        // instead of starting a download.
        pm.setCanRequestPackageInstalls(false);
        Bundle saved = new Bundle();
        saved.putBoolean("permission", true); // recreated while the settings screen was open: no automatic download
        // setup(saved) hands the bundle to onCreate, so the activity sees the saved permission
        // flag.
        ActivityController<CompanionInstallActivity48> controller = Robolectric.buildActivity(CompanionInstallActivity48.class).setup(saved);
        CompanionInstallActivity48 c = controller.get();
        ShadowActivity shadow = shadowOf(c);
        View root = c.getWindow().getDecorView();
        assertTrue(texts(root).contains("Installation permission was not granted."));
        // Without the permission, Try again opens the system screen that grants this package
        // unknown-source installs.
        button(root, "Try again").performClick();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:net.ralbezo.live", settings.getDataString());
        assertTrue(texts(root).contains("Allow Disparo to install Cinema, then return here."));
        // Back with the permission: the stored APK is verified again, the signer check refuses it and no installer opens.
        pm.setCanRequestPackageInstalls(true);
        // pause then resume stands for the return from that screen; the stored APK is checked
        // again on resume.
        controller.pause().resume();
        waitFor(root, "Cinema verification failed. Download it again.");
        assertNull(shadow.getNextStartedActivity());
        // CompanionApkProvider48 serves the file read-only, under one route.
        ContentResolver resolver = c.getContentResolver();
        // Only the cinema.apk path is served; other.apk checks the refusal of every other path.
        Uri uri = Uri.parse("content://net.ralbezo.live.companion.apk/cinema.apk"), other = Uri.parse("content://net.ralbezo.live.companion.apk/other.apk");
        // Reads through the file descriptor and compares byte for byte with the stored APK.
        try (InputStream in = new FileInputStream(resolver.openFileDescriptor(uri, "r").getFileDescriptor())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The display name offered to callers is fixed and differs from the stored file name.
            assertEquals("Disparo-Cinema.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A query on an unknown path gives null rather than an error.
        assertNull(resolver.query(other, null, null, null, null));
        assertEquals("Read only", UpdateTest.error(() -> resolver.openFileDescriptor(uri, "w")));
        assertEquals("Unsupported", UpdateTest.error(() -> resolver.openFileDescriptor(other, "r")));
        // Once the APK is gone, the same read fails with a different message than for an unknown
        // path.
        assertTrue(apk.delete());
        assertEquals("Not ready", UpdateTest.error(() -> resolver.openFileDescriptor(uri, "r")));
        // Writes are refused with the same message as opening for write.
        assertEquals("Read only", UpdateTest.error(() -> resolver.insert(uri, new ContentValues())));
        assertEquals("Read only", UpdateTest.error(() -> resolver.delete(uri, null, null)));
    }

    @Test
    public void anUntrustedCinemaIsOnlyCheckedAgainNeverDownloaded() throws Exception {
        installUntrustedCinema(pm);
        // -2 is what installed reports for a package whose signer does not match.
        assertEquals(-2, CompanionInstallActivity48.installed(app));
        // Such a package still counts as needing the companion.
        assertTrue(CompanionInstallActivity48.needed(app));
        CompanionInstallActivity48 c = Robolectric.buildActivity(CompanionInstallActivity48.class).setup().get();
        View root = c.getWindow().getDecorView();
        // For this case the screen offers Check again instead of a download.
        button(root, "Check again").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        assertTrue(texts(root).contains("Cinema could not be verified. Your existing installation has been preserved."));
        // No download folder is created at all.
        assertFalse(new File(c.getFilesDir(), "companion48").exists());
        assertNull(shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void accountProviderAnswersOnlyThePinnedCinema() {
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://net.ralbezo.live.companion.account");
        // Without the companion permission the refusal message names the caller's uid.
        assertTrue(UpdateTest.error(() -> resolver.call(uri, "same_device", null, null)).startsWith("Companion only: uid "));
        shadowOf(app).grantPermissions("net.ralbezo.live.permission.COMPANION_ACCOUNT");
        // Holding the permission is not enough while the calling uid maps to no package.
        assertEquals("Companion only", UpdateTest.error(() -> resolver.call(uri, "same_device", null, null)));
        installUntrustedCinema(pm);
        // Provider calls run in the test's process, so Binder.getCallingUid gives the test's uid;
        // mapping it makes the provider see the wrongly signed package as the caller.
        pm.setPackagesForUid(Binder.getCallingUid(), "net.ralbezo.cinema");
        assertEquals("Companion only", UpdateTest.error(() -> resolver.call(uri, "same_device", null, null)));
        // The account provider answers only call; query is unsupported and insert is refused.
        assertEquals("Unsupported", UpdateTest.error(() -> resolver.query(uri, null, null, null, null)));
        assertEquals("Read only", UpdateTest.error(() -> resolver.insert(uri, new ContentValues())));
    }
}
