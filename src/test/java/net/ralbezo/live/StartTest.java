/*
 * Starts the app the way the launcher would, against a local stub of the remote hosts, and prints
 * a trace of the start. One stub server runs for the whole class. The test checks the loaded URL,
 * the WebView's place in the layout, the update manager and the asset client. It then fetches the
 * page and its first resources through App.request and replays what follows a finished load:
 * page-finish, activation and app-state calls. Finally it prints every script Java sent to the
 * page.
 */
package net.ralbezo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.time.Duration;

import net.ralbezo.stub.ProviderServer;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: the launcher intent opens MainActivity with the server replacement running; prints
 * the address the WebView loads, the page's first requests with their answers, and what Java tells the page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        // Started once for the class; the printed port is where the four example hosts are
        // answered.
        ProviderServer server = ProviderServer.start();
        System.out.println("Server replacement on https://127.0.0.1:" + server.port + " for portal, gamma, alpha and beta.example");
    }

    @Test
    public void launcherStartsMainActivityAndLoadsThePage() throws Exception {
        App app = new App(null, false);
        MainActivity activity = app.activity;
        assertEquals(MainActivity.APP_URL, shadowOf(app.page).getLastLoadedUrl());
        assertTrue(activity.rootLayout.indexOfChild(app.page) >= 0);
        assertNotNull(activity.updateManager);
        assertTrue(shadowOf(app.page).getWebViewClient() instanceof LocalAssetWebClient);
        System.out.println("Start: launcher intent -> MainActivity; WebView loads " + shadowOf(app.page).getLastLoadedUrl());
        // The empty path is the page itself, and only for it is the third argument true. Its
        // Content-Security-Policy header is printed along with status, type and size.
        for (String path : new String[] {"", "inter.ttf", "milky-way.webp", "player-brand.png", "qrcode.min.js", "channels-fast133?library=fr", "logo?u=winter-fallback%3AHorizon"}) {
            WebResourceResponse answer = app.request(MainActivity.APP_URL + path, "GET", path.isEmpty());
            int size = App.bytes(answer).length, status = answer.getStatusCode() == 0 ? 200 : answer.getStatusCode(); // 0: WebView's default, 200
            // Every listed resource must answer 200 with a non-empty body.
            assertTrue(path, status == 200 && size > 0);
            System.out.println("  GET /" + path + " -> " + status + " " + answer.getMimeType() + ", " + size + " bytes"
                    + (path.isEmpty() ? ", CSP " + answer.getResponseHeaders().get("Content-Security-Policy") : ""));
        }
        // The page has loaded: page-finish steps, then the page's own start calls, on a device never activated.
        String device = java.util.UUID.randomUUID().toString().replace("-", "");
        // A fresh 32-character device id, stored before page-finish, so the activation URL checked
        // below must carry it.
        activity.getSharedPreferences("devplayer", 0).edit().putString("device_id", device).commit();
        app.client.onPageFinished(activity.webView, MainActivity.APP_URL);
        activity.cinavoBridge.getActivation();
        activity.cinavoBridge.checkAppState();
        String activation = app.await("receiveActivation").toString();
        // The activation answer's url must be the activate address with exactly this device id.
        assertTrue(activation, new JSONObject(activation).getString("url").equals("https://gamma.example/activate?device=" + device));
        // Two seconds of looper time, then up to 5 s of real time idling until the update info
        // script has reached the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (long end = System.currentTimeMillis() + 5000; !app.scripts.toString().contains("receiveUpdateInfo28") && System.currentTimeMillis() < end; Thread.sleep(20)) App.idle();
        assertTrue(activity.pageLoaded);
        System.out.println("  Java -> page: window.receiveActivation(" + activation + ")");
        // Strips the leading window.name&& guard from each script before printing it.
        for (String script : app.scripts) System.out.println("  Java -> page: " + script.replaceFirst("^window\\.\\w+&&", ""));
    }
}
