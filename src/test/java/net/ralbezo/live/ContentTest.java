/*
 * Robolectric tests for the content that Java hands to the page: channel lists per library,
 * catalogs refreshed with entity tags, the reload-everything path, the catalog version watch, logo
 * and photo responses from the intercepting client, and the page's small actions. Each test builds
 * an App, which starts the stub server and resets static caches, calls a method on
 * activity.cinavoBridge, then waits with App.await for the window callback that Java posts.
 * Results are checked in two ways: the JSON files written to filesDir, and the responses the local
 * URLs give, which serve those stored files back to the page.
 */
package net.ralbezo.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Channels, catalogs, logos and artwork, and the page's small actions. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * Page origin whose requests the client answers locally; the paths below are served from
     * stored files and caches.
     */
    private static final String APP = "https://app.example/";

    /**
     * Throws if the file is missing, which makes any test that expects a stored file fail.
     */
    private static JSONObject file(App app, String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.activity.getFilesDir(), name).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void channelsPerLibraryWithCacheFastPathAndSplit() throws Exception {
        App app = new App(App.TOKEN);
        // With no stored file, the channels come from the server and are written to
        // channels-fr.json; the page is only told the library and the total.
        app.activity.cinavoBridge.loadChannels("fr", true);
        assertEquals("{\"library\":\"fr\",\"total\":4}", app.await("receiveChannelsReady").toString());
        JSONObject fr = file(app, "channels-fr.json");
        // Each stored entry is tagged with its library, here the fourth of the four channels.
        assertEquals("fr", fr.getJSONArray("channels").getJSONObject(3).getString("library"));
        // The local channels URL serves the stored file; the extra v parameter does not change the
        // answer.
        assertEquals(fr.toString(), new JSONObject(App.text(app.get(APP + "channels?library=fr&v=1"))).toString());
        // From the stored file at once, then refreshed from the server under the library's lock.
        app.activity.cinavoBridge.loadChannels("fr", false);
        // await removes each script it matches, so the two calls take the two deliveries in turn:
        // first from the file, then after the refresh.
        app.await("receiveChannelsReady", "\"total\":4");
        app.await("receiveChannelsReady", "\"total\":4");
        // Action code 2 leads to the fast-path URL serving the same JSON as the stored file, and
        // no bytes are left held in pendingBytes.
        new MainActivityAction(app.activity, 2).run();
        assertEquals(fr.toString(), new JSONObject(App.text(app.get(APP + "channels-fast133?library=fr"))).toString());
        assertNull(app.activity.pendingBytes);

        app.activity.cinavoBridge.loadChannels("tous", true);
        // The combined library holds 20 channels.
        assertEquals(20, app.await("receiveChannelsReady", "tous").getInt("total"));
        // Deleting the French file shows that the combined load writes each library's file again
        // by splitting the list.
        new File(app.activity.getFilesDir(), "channels-fr.json").delete();
        assertEquals(20, new JSONObject(App.text(app.get(APP + "channels?library=tous"))).getJSONArray("channels").length());
        File es = new File(app.activity.getFilesDir(), "channels-es.json"), fr2 = new File(app.activity.getFilesDir(), "channels-fr.json");
        // The split files are written in the background, so this polls up to 10 s for both.
        for (long end = System.currentTimeMillis() + 10000; !(es.isFile() && fr2.isFile()) && System.currentTimeMillis() < end; ) Thread.sleep(20);
        JSONArray spanish = file(app, "channels-es.json").getJSONArray("channels");
        // Of the 20 combined channels, 3 belong to es and 4 to fr, each entry keeping its library.
        assertEquals(3, spanish.length());
        assertEquals("es", spanish.getJSONObject(0).getString("library"));
        assertEquals(4, file(app, "channels-fr.json").getJSONArray("channels").length());
    }

    @Test
    public void channelsFailWithoutConfigOrWithAnExpiredToken() throws Exception {
        App app = new App(null);
        app.activity.cinavoBridge.loadChannels("en", true);
        // Without an activation, the error callback carries only the library.
        assertEquals("{\"library\":\"en\"}", app.await("receiveLiveGuideError47").toString());
        // An expired token also fails, and no channel file is written for the library.
        EncryptedConfigStore.saveActivation(app.activity, "https://portal.example", App.EXPIRED_TOKEN, true);
        app.activity.cinavoBridge.loadChannels("en", true);
        app.await("receiveLiveGuideError47", "en");
        assertFalse(new File(app.activity.getFilesDir(), "channels-en.json").exists());
    }

    @Test
    public void catalogFirstLoadConditionalRefreshAndErrors() throws Exception {
        App app = new App(App.TOKEN);
        app.activity.cinavoBridge.loadCatalog("fr", false);
        assertEquals("{\"library\":\"fr\"}", app.await("receiveCatalogReady").toString());
        JSONObject catalog = file(app, "catalog-fr.json");
        assertEquals("Le Phare", catalog.getJSONArray("movies").getJSONObject(0).getString("title"));
        assertEquals(catalog.toString(), new JSONObject(App.text(app.get(APP + "catalog?library=fr"))).toString());
        // The first load records 105 under a preference key that contains the library.
        assertEquals(105, app.activity.getSharedPreferences("devplayer-catalogs", 0).getInt("motor_replay_v105_fr", 0));
        // The refresh sends the stored tag; the server's answer is unchanged, so changed is false.
        app.activity.cinavoBridge.loadCatalog("fr", true);
        assertEquals("{\"library\":\"fr\",\"changed\":false}", app.await("receiveCatalogRefresh").toString());
        // A different stored tag no longer matches the server's, so the next refresh reports a
        // change and stores the new catalog.
        Files.write(new File(app.activity.getFilesDir(), "catalog-fr.json.etag").toPath(), "\"old\"".getBytes());
        app.activity.cinavoBridge.loadCatalog("fr", true);
        assertEquals("{\"library\":\"fr\",\"changed\":true}", app.await("receiveCatalogRefresh").toString());

        EncryptedConfigStore.clearConfig(app.activity);
        // Without config, a refresh keeps the stored catalog and reports no change rather than an
        // error.
        app.activity.cinavoBridge.loadCatalog("fr", true);
        assertEquals("{\"library\":\"fr\",\"changed\":false}", app.await("receiveCatalogRefresh").toString());
        // A first load with neither config nor a stored file reports an error with the exception's
        // class name.
        app.activity.cinavoBridge.loadCatalog("es", false);
        assertEquals("{\"library\":\"es\",\"message\":\"Exception\"}", app.await("receiveCatalogError").toString());
    }

    @Test
    public void reloadAllContentAndCatalogVersionWatch() throws Exception {
        App app = new App(App.TOKEN);
        app.activity.cinavoBridge.reloadContent();
        // The channel list is reloaded first, and only after it the catalog of each library.
        assertEquals(20, app.await("receiveChannelsReady", "tous").getInt("total"));
        assertEquals("{\"status\":\"channels\",\"channels\":20}", app.await("receiveContentReload").toString());
        // The status messages arrive in order: after the channels, then done with the counts.
        assertEquals("{\"status\":\"done\",\"channels\":20,\"catalogs\":8}", app.await("receiveContentReload").toString());
        for (String library : MainActivity.LIBRARIES) assertTrue(library, new File(app.activity.getFilesDir(), "catalog-" + library + ".json").isFile());
        // The running flag is cleared once the reload ends, so a later reload can start.
        assertFalse(app.activity.reloadRunning.get());

        // The first check only stores the current version; the loop waits for it because the check
        // runs off the main thread.
        app.activity.cinavoBridge.checkAppState();
        String key = "catalog_version";
        for (long end = System.currentTimeMillis() + 10000; app.activity.getSharedPreferences("devplayer-state", 0).getString(key, "").isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        String version = app.activity.getSharedPreferences("devplayer-state", 0).getString(key, "");
        assertEquals(12, version.length());
        // A stored value that differs from the server's makes the next check announce the new
        // version.
        app.activity.getSharedPreferences("devplayer-state", 0).edit().putString(key, "older").commit();
        app.activity.cinavoBridge.checkAppState();
        assertEquals(version, app.await("receiveStateChanged").getString("version"));
        // Before the page has loaded the change waits, and page-finish delivers it.
        app.activity.pageLoaded = false;
        app.activity.getSharedPreferences("devplayer-state", 0).edit().putString(key, "older").commit();
        app.activity.cinavoBridge.checkAppState();
        for (long end = System.currentTimeMillis() + 10000; app.activity.pendingStateVersion == null && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertFalse(app.scripts.toString().contains("receiveStateChanged"));
        app.client.onPageFinished(app.activity.webView, APP);
        assertEquals(version, app.await("receiveStateChanged").getString("version"));

        EncryptedConfigStore.clearConfig(app.activity);
        app.activity.cinavoBridge.reloadContent();
        // Without config, the reload stops with a bare error status.
        assertEquals("{\"status\":\"error\"}", app.await("receiveContentReload").toString());
    }

    @Test
    public void logosBadgesPhotosAndCaches() throws Exception {
        App app = new App(App.TOKEN);
        // The theme chosen here sets the fill color of the generated badges.
        app.activity.cinavoBridge.setTheme("graphite");
        // The badge text keeps only the characters shown in the assertion; the accented letters
        // and markup in the name do not reach the SVG.
        String badge = App.text(app.get(APP + "logo?u=winter-fallback%3AT%C3%A9l%C3%A9%3C%2Ftext%3E1"));
        assertTrue(badge, badge.contains("fill=\"#191c22\"") && badge.contains(">Tltex<"));
        assertTrue(App.text(app.get(APP + "logo?u=winter-fallback%3ARTL%2B")).contains(">RTL+<"));
        // A channel logo is fetched by library and id and served as PNG, cacheable for one day.
        WebResourceResponse logo = app.get(APP + "logo?u=devplayer-channel%3Afr%3A101");
        assertEquals("image/png", logo.getMimeType());
        assertEquals("max-age=86400", logo.getResponseHeaders().get("Cache-Control"));
        byte[] png = App.bytes(logo);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // An unknown id, an unknown library and a plain web address all get 404.
        assertEquals(404, app.get(APP + "logo?u=devplayer-channel%3Afr%3A999").getStatusCode());
        assertEquals(404, app.get(APP + "logo?u=devplayer-channel%3Axx%3A101").getStatusCode());
        assertEquals(404, app.get(APP + "logo?u=https%3A%2F%2Fevil.example%2Fa.png").getStatusCode());
        // The portal's channel-logo path is intercepted too.
        assertEquals("image/png", app.get("https://portal.example/channel-logo?library=en&id=201").getMimeType());
        WebResourceResponse photo = app.get(APP + "logo?u=devplayer-actor%3AClaire%20Morel");
        assertEquals("image/jpeg", photo.getMimeType());
        assertTrue(App.bytes(photo).length > 200);
        // Initials are taken from the first two name parts; the markup and ampersand do not appear
        // in them.
        String initials = App.text(app.get(APP + "logo?u=devplayer-actor2%3Ajean-luc%20%3Cb%3E%26"));
        assertTrue(initials, initials.contains(">JL</text>"));
        // Without the network (no token now), memory and then disk still answer.
        EncryptedConfigStore.clearConfig(app.activity);
        // With the token gone, the logo still comes from the memory cache.
        assertArrayEquals(png, App.bytes(app.get(APP + "logo?u=devplayer-channel%3Afr%3A101")));
        // Evicting the memory cache also empties the MIME type map, so the next answer must come
        // from disk.
        app.activity.logoCache.evictAll();
        assertTrue(app.activity.logoMimeTypes.isEmpty());
        WebResourceResponse disk = app.get(APP + "logo?u=devplayer-channel%3Afr%3A101");
        assertEquals("image/png", disk.getMimeType());
        assertArrayEquals(png, App.bytes(disk));
        // A logo never fetched has no copy on disk, so without the network it gets 404.
        assertEquals(404, app.get(APP + "logo?u=devplayer-channel%3Afr%3A102").getStatusCode());
        // Without the network an actor photo falls back to an initials SVG.
        assertTrue(App.text(app.get(APP + "logo?u=devplayer-actor%3AHugo%20Lenoir")).contains(">HL</text>"));
    }

    @Test
    public void speedTestThemeKeyboardToastRenderModeFullscreenAndDiagnostics() throws Exception {
        App app = new App(App.TOKEN);
        app.activity.cinavoBridge.speedTest();
        JSONObject speed = app.await("receiveSpeedtest40");
        assertTrue(speed.toString(), speed.getBoolean("ok") && speed.getLong("ping_ms") >= 1 && speed.getLong("sync_ms") >= 1 && speed.has("mbps"));
        // The grade is either a label ending in Ready or one starting with Low.
        assertTrue(speed.getString("grade").endsWith("Ready") || speed.getString("grade").startsWith("Low"));

        app.activity.cinavoBridge.setTheme("velours");
        // The theme is applied on the main thread, so the looper must run before the colors are
        // checked.
        App.idle();
        assertEquals(0xFF100B1A, app.activity.getWindow().getStatusBarColor());
        assertEquals(0xFF100B1A, shadowOf(app.activity.webView).getBackgroundColor());
        InputMethodManager keyboard = (InputMethodManager) app.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        app.activity.cinavoBridge.focusSearch();
        App.idle();
        // The focus script is posted at once, while the keyboard only appears after a 120 ms
        // delay.
        assertTrue(app.scripts.contains("document.getElementById('search')&&document.getElementById('search').focus()"));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        app.activity.cinavoBridge.hideKeyboard();
        App.idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        app.activity.cinavoBridge.toast("Bonjour");
        App.idle();
        assertEquals("Bonjour", ShadowToast.getTextOfLatestToast());

        app.activity.playbackActive = true;
        // Setting the mode already in use leaves playback running.
        app.activity.cinavoBridge.setRenderMode(app.activity.renderMode());
        App.idle();
        assertTrue(app.activity.playbackActive);
        // A different mode stops playback.
        app.activity.cinavoBridge.setRenderMode("software");
        App.idle();
        assertEquals("software", app.activity.renderMode());
        assertFalse(app.activity.playbackActive);

        app.activity.cinavoBridge.setFullscreen(true);
        App.idle();
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Fullscreen sets the fullscreen window flag together with this system UI visibility
        // value.
        assertEquals(4358, app.activity.getWindow().getDecorView().getSystemUiVisibility());
        app.activity.cinavoBridge.setFullscreen(false);
        App.idle();
        // Leaving fullscreen keeps only the stable-layout flag.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, app.activity.getWindow().getDecorView().getSystemUiVisibility());

        app.activity.cinavoBridge.showDiagnostics();
        App.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button copies the diagnostics report to the clipboard and leaves the dialog
        // open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(dialog.isShowing());
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("cinavo-live", new JSONObject(clipboard.getPrimaryClip().getItemAt(0).getText().toString()).getString("app"));

        EncryptedConfigStore.clearConfig(app.activity);
        app.activity.cinavoBridge.speedTest();
        // Without config, the speed test fails at once with no_config and reports no measurements.
        assertEquals("{\"ok\":false,\"error\":\"no_config\"}", app.await("receiveSpeedtest40").toString());
    }
}
