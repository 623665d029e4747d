package net.ralbezo.live;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ralbezo.stub.ProviderServer;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support: starts the app from its launcher intent against the server replacement and records what Java posts to the page. */
final class App {
    static final String CODE = "DSPR-0123456789AB-01234567", TOKEN = "dspr.live.8f14e45fceea167a5a36dedd4bea2543",
            EXPIRED_TOKEN = "dspr.live.c9f0f895fb98ab9159f51fd0297e236d", DEVICE = "0123456789abcdef0123456789abcdef";
    final MainActivity activity;
    final LocalAssetWebClient client;
    /** The WebView that the app built; the page's calls are then recorded on a stand-in in its place. */
    final WebView page;
    final List<String> scripts = new CopyOnWriteArrayList<>();
    final Map<String, ValueCallback<String>> callbacks = new ConcurrentHashMap<>();

    /** The app as a user of this device sees it once the page has loaded; with a token, the device is already activated. */
    App(String token) throws Exception {
        this(token, true);
    }

    App(String token, boolean pageFinished) throws Exception {
        ProviderServer.start();
        AccountStatusCache.backoffUntil = 0;
        AccountStatusCache.checking.set(false);
        Diagnostics.errorScheduled = false;
        synchronized (Diagnostics.class) {
            Diagnostics.events.clear();
            Diagnostics.overflowEvents.clear();
        }
        EncryptedConfigStore.cachedJson = null;
        RuntimeEnvironment.getApplication().getSharedPreferences("devplayer", 0).edit().putString("device_id", DEVICE).commit();
        if (token != null) EncryptedConfigStore.saveActivation(RuntimeEnvironment.getApplication(), "https://portal.example", token, true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("net.ralbezo.live");
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        client = new LocalAssetWebClient(activity);
        page = activity.webView;
        activity.webView = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
                if (callback != null) callbacks.put(script, callback);
            }
        };
        if (!pageFinished) return;
        activity.pageFinishedOnce = true; // the first page-finish steps (APK cleanup, update check) belong to StartTest
        client.onPageFinished(activity.webView, MainActivity.APP_URL);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for Java to call window.fn on the page and returns its argument (the first call not yet taken). */
    JSONObject await(String fn) throws Exception {
        return await(fn, "");
    }

    /** The same, for the first call whose argument contains text (earlier ones are left). */
    JSONObject await(String fn, String text) throws Exception {
        String prefix = "window." + fn + "&&window." + fn + "(";
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            for (String script : scripts) {
                if (script.startsWith(prefix) && script.contains(text)) {
                    scripts.remove(script);
                    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
                }
            }
        }
        fail("no " + fn + " in " + scripts);
        return null;
    }

    WebResourceResponse get(String url) {
        return request(url, "GET", false);
    }

    WebResourceResponse request(String url, String method, boolean mainFrame) {
        return client.shouldInterceptRequest(activity.webView, req(url, method, mainFrame));
    }

    static WebResourceRequest req(final String url, final String method, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The newest diagnostic event of this kind, or null. */
    static JSONObject event(String kind) {
        synchronized (Diagnostics.class) {
            JSONObject found = null;
            for (JSONObject item : Diagnostics.events) if (kind.equals(item.optString("kind"))) found = item;
            for (JSONObject item : Diagnostics.overflowEvents) if (kind.equals(item.optString("kind"))) found = item;
            return found == null ? null : found.optJSONObject("data");
        }
    }

    static byte[] bytes(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String text(WebResourceResponse response) throws Exception {
        return new String(bytes(response), StandardCharsets.UTF_8);
    }
}
