/*
 * Drives the WebView client of an activity built by the App test helper with synthetic requests to
 * the virtual origin, and checks responses, refusals and recovery. The first two tests cover what
 * the origin serves: the page with its security headers, bundled fonts and images with their MIME
 * types and cache header, and 403 or 404 for a wrong method or flag, foreign hosts, and unknown or
 * escaping paths. The other tests trigger load errors, console errors, render-process loss and
 * HTTP errors. They then check the scheduled reload, the recorded diagnostic events, the rebuilt
 * WebView and when the native activation dialog appears.
 */
package net.ralbezo.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The page and its assets from the virtual origin, and the WebView's recovery. */
@RunWith(RobolectricTestRunner.class)
public class PageAndAssetsTest {
    /**
     * The virtual origin; the tests append asset paths to it and expect the page reload to use it
     * exactly.
     */
    private static final String APP = "https://app.example/";

    @Test
    public void pageAndAssetsAreServedWithTheirHeaders() throws Exception {
        App app = new App(null);
        // In these tests the third argument is true for the page and false for its resources.
        WebResourceResponse page = app.request(APP, "GET", true);
        assertEquals("text/html", page.getMimeType());
        // The page forbids frames and plugins through its Content-Security-Policy and turns off
        // MIME sniffing.
        assertEquals("frame-src 'none'; object-src 'none'", page.getResponseHeaders().get("Content-Security-Policy"));
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(App.text(page).contains("window.cinavoProbe"));
        // A later load (after a recovery) opens the page again rather than reusing the preloaded stream.
        assertTrue(App.text(app.request(APP + "index.html", "GET", true)).contains("window.cinavoProbe"));
        WebResourceResponse font = app.get(APP + "inter.ttf");
        assertEquals("font/ttf", font.getMimeType());
        // More than 100000 bytes shows that the real bundled font came back, not an empty body.
        assertTrue(App.bytes(font).length > 100000);
        // Hashed names in the numbered logo folders resolve to files served with 200 and a
        // one-year cache (31536000 s = 365 days) marked immutable.
        WebResourceResponse actor = app.get(APP + "actor-logos23/00efb5d7a4b0a390ca218d7c.webp");
        assertEquals(200, actor.getStatusCode());
        assertEquals("image/webp", actor.getMimeType());
        assertEquals("public, max-age=31536000, immutable", actor.getResponseHeaders().get("Cache-Control"));
        assertEquals("image/svg+xml", app.get(APP + "actor-logos24/adc0212ae90b29c9eacdc6f0.svg").getMimeType());
        // Two different replay names return identical bytes, so several names share one image.
        assertArrayEquals(App.bytes(app.get(APP + "replay-motor75/mgp-gp05-spain.jpg")), App.bytes(app.get(APP + "replay-motor75/mgp-gp12-czechia.jpg")));
        // The query string is ignored when the asset is resolved.
        assertEquals("image/webp", app.get(APP + "replay-action73/action-01.webp?v=2").getMimeType());
        assertEquals("image/png", app.get(APP + "player-brand.png").getMimeType());
        assertEquals("image/jpeg", app.get(APP + "devplayer-nature-dawn-4k.jpg").getMimeType());
        // Navigation to a foreign host is overridden, so the WebView does not open it.
        assertTrue(app.client.shouldOverrideUrlLoading(app.activity.webView, App.req("https://evil.example/", "GET", true)));
    }

    @Test
    public void forbiddenAndUnknownRequests() throws Exception {
        App app = new App(null);
        // 403 for POST, for the page requested with the flag false, and for a font requested with
        // it true.
        assertEquals(403, app.request(APP, "POST", true).getStatusCode());
        assertEquals(403, app.request(APP, "GET", false).getStatusCode());
        assertEquals(403, app.request(APP + "inter.ttf", "GET", true).getStatusCode());
        assertEquals(403, app.get("https://evil.example/x.js").getStatusCode());
        // An unknown name in a known folder is 404, not 403.
        assertEquals(404, app.get(APP + "actor-logos24/000000000000000000000000.webp").getStatusCode());
        // A .. segment does not climb out of the folder to reach index.html.
        assertEquals(404, app.get(APP + "replay-action73/../index.html").getStatusCode());
        assertEquals(404, app.get(APP + "nothing.js").getStatusCode());
        // catalog and channels get 404 from the origin, while the channels-fast133 path answers an
        // empty JSON object.
        assertEquals(404, app.get(APP + "catalog?library=fr").getStatusCode());
        assertEquals(404, app.get(APP + "channels?library=fr").getStatusCode());
        assertEquals("{\"empty\":true}", App.text(app.get(APP + "channels-fast133?library=es")));
    }

    @Test
    public void loadErrorReloadsThePageAndScriptErrorsAreRecorded() throws Exception {
        App app = new App(null);
        // An error on a resource, with the flag false, schedules no reload; nothing has been
        // loaded after a second.
        app.client.onReceivedError(app.activity.webView, App.req(APP + "x.png", "GET", false), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app.activity.webView).getLastLoadedUrl());
        // An error on the page itself reloads the origin within 700 ms and logs web_recover with
        // the reason webview_error.
        app.client.onReceivedError(app.activity.webView, App.req(APP, "GET", true), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(APP, shadowOf(app.activity.webView).getLastLoadedUrl());
        assertEquals("webview_error", App.event("web_recover").getString("reason"));

        // An ERROR-level console message is logged as web_error with error_type "type" and
        // error_line 41.
        new ConsoleErrorClient(app.activity).onConsoleMessage(new ConsoleMessage("Uncaught TypeError: x is null", APP, 41, ConsoleMessage.MessageLevel.ERROR));
        assertEquals("type", App.event("web_error").getString("error_type"));
        assertEquals(41, App.event("web_error").getInt("error_line"));
        // After 900 ms more the activity has evaluated the probe and snapshot scripts; the test
        // then answers their callbacks by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        String probe = "window.cinavoProbe?window.cinavoProbe():'missing'";
        assertTrue(app.scripts.contains(probe));
        // The reply is JSON quoted a second time, the way evaluateJavascript returns a string
        // value. The assertions expect catalog -3 to be stored as 0 and the absent demo key as
        // false.
        app.callbacks.get("JSON.stringify(window.cinavoSnapshot?window.cinavoSnapshot():{})")
                .onReceiveValue(JSONObject.quote("{\"get_config\":true,\"channels\":4,\"catalog\":-3,\"error_line\":41,\"error_type\":\"type\",\"native_ready\":true}"));
        JSONObject snapshot = App.event("web");
        assertTrue(snapshot.getBoolean("get_config") && snapshot.getBoolean("native_ready") && !snapshot.getBoolean("demo"));
        assertEquals(4, snapshot.getInt("channels"));
        assertEquals(0, snapshot.getInt("catalog"));
        assertEquals("type", snapshot.getString("error_type"));
        // A page that answers the probe keeps the screen; one that does not opens the native activation.
        app.callbacks.get(probe).onReceiveValue("\"ok\"");
        // An "ok" answer opens no dialog; "missing" shows one.
        assertNull(ShadowDialog.getLatestDialog());
        app.callbacks.get(probe).onReceiveValue("\"missing\"");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void renderLossRebuildsThreeTimesAMinuteThenShowsActivation() throws Exception {
        App app = new App(null);
        WebView before = app.activity.webView;
        // Each of three losses in a row returns true, puts a new WebView into rootLayout and loads
        // the origin into it.
        for (int i = 0; i < 3; i++) {
            assertTrue(app.client.onRenderProcessGone(app.activity.webView, null));
            App.idle();
            assertNotSame(before, app.activity.webView);
            assertTrue(app.activity.rootLayout.indexOfChild(app.activity.webView) >= 0);
            assertEquals(APP, shadowOf(app.activity.webView).getLastLoadedUrl());
            before = app.activity.webView;
        }
        // A fourth loss destroys the old view, leaves webView null and shows the activity's
        // activation dialog.
        app.client.onRenderProcessGone(app.activity.webView, null);
        App.idle();
        assertNull(app.activity.webView);
        assertTrue(shadowOf(before).wasDestroyCalled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(app.activity.activationDialog, dialog);
        // After 61 s of looper time a WebView exists again and has loaded the origin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotNull(app.activity.webView);
        assertEquals(APP, shadowOf(app.activity.webView).getLastLoadedUrl());
    }

    /** A page resource's 4xx is a web event, not a player stage that files a black-video report. */
    @Test
    public void pageHttpErrorsAreWebEventsNotVideoReports() throws Exception {
        App app = new App(null);
        // A logo for an unknown channel id returns 404; that response is reused below as the HTTP
        // error.
        WebResourceResponse missing = app.get(APP + "logo?u=devplayer-channel%3Afr%3A999");
        assertEquals(404, missing.getStatusCode());
        // Reported for a resource, the 404 becomes only a web_http event: no player_stage event
        // and no pending report.
        app.client.onReceivedHttpError(app.activity.webView, App.req(APP + "logo?u=x", "GET", false), missing);
        assertEquals(404, App.event("web_http").getInt("http_status"));
        assertNull(App.event("player_stage"));
        assertFalse(Diagnostics.getPendingFile().exists());
        // The same 404 reported for the page itself writes a pending report in the
        // activation-demarrage category.
        app.client.onReceivedHttpError(app.activity.webView, App.req(APP, "GET", true), missing);
        assertEquals("activation-demarrage", new JSONObject(Diagnostics.readPendingFile()).getString("category"));
    }
}
