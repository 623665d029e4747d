/*
 * Serves a bundled single-page app to the activity's WebView from a fixed virtual HTTPS origin,
 * and reacts to that WebView's page lifecycle. shouldInterceptRequest answers every request
 * itself. It first rejects non-GET requests and mismatched frames, then picks a branch by exact
 * URL or by prefix, and streams bundled resources, assets, decrypted assets, app files or fetched
 * images. When a branch yields nothing, the request ends in a 404. Logo requests go through an
 * in-memory cache, then a disk cache, then the network, and save what they fetch. The lifecycle
 * callbacks read and write fields on the owning MainActivity, post work to its main handler and
 * record Diagnostics events.
 */
package net.ralbezo.live;

import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

/**
 * WebViewClient bound to one MainActivity. Every callback compares the view against
 * activity.webView or touches the activity's fields, so one instance only makes sense for that
 * activity's WebView.
 */
public final class LocalAssetWebClient extends WebViewClient {
    // Virtual origin under which the bundled page and its assets are served.
    private static final String APP_URL = "https://app.example/";

    /**
     * Owning activity. It supplies the WebView identity check, the main handler, resources,
     * assets, files and the shared caches used below.
     */
    public final MainActivity activity;

    public LocalAssetWebClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true tells WebView the app handled the navigation. Nothing else happens here,
        // so every link or script navigation away from the loaded page is dropped.
        return true;
    }

    @Override
    public final void onPageCommitVisible(final WebView view, String url) {
        // Only reacts when the main WebView commits the app root itself. Other views, and the
        // index.html alias, are ignored here.
        if (view != activity.webView || !APP_URL.equals(url)) return;
        // The visual state callback fires once content committed up to this point is ready to be
        // drawn. Passing 0 selects the variant used at commit time, and onPageFinished passes 1.
        view.postVisualStateCallback(0, new ForegroundClearCallback(this, view, 0));
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Every load error is recorded, including errors for subresources, before the main-frame
        // filter below.
        Diagnostics.recordEvent("web_error", "error_type",
                "WebViewError", "error_line", 0);
        // Only a failure of the page itself leads to recovery. A failed image or script does not
        // schedule anything.
        if (request == null || !request.isForMainFrame()) return;
        // The DeferredAction with argument 0 runs on the main thread 600 ms after the error.
        activity.mainHandler.postDelayed(new DeferredAction(this, 0), 600);
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Recorded for any WebView whose renderer died, not only the main one.
        Diagnostics.recordEvent("web_error", "error_type",
                "RenderProcessGone");
        // Recovery is skipped while the activity is finishing or closing, so a renderer loss
        // during teardown does not schedule work on a dying activity.
        if (view == activity.webView && !activity.isFinishing() && !activity.closing) {
            activity.mainHandler.post(new MainActivityAction(activity, 19));
        }
        // Returning true tells WebView the loss was handled, so the app process keeps running. It
        // is returned even when no recovery was posted.
        return true;
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // A page resource is not a player stage: only the page itself failing is a (severe) web error.
        Diagnostics.recordEvent(request != null && request.isForMainFrame() ? "web_error" : "web_http", "http_status",
                response.getStatusCode());
    }

    /**
     * Runs on each finished load of any URL in the main WebView. The state flags it sets and the
     * pending version it consumes are shared with MainActivity.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        if (view != activity.webView) return;
        activity.pageLoaded = true;
        view.postVisualStateCallback(0, new ForegroundClearCallback(this, view, 1));
        // Account status is refreshed on each finished load, so a reloaded page receives it again.
        activity.refreshAccountStatus();
        Diagnostics.recordEvent("bridge", "phase",
                "page_finished");
        // The pending version is read and cleared before posting, so it is delivered once only.
        // For example, a pending value of abc is sent as {"version":"abc"}, with JSONObject.quote
        // escaping any quotes inside it. If the bridge is null, the cleared value is not
        // delivered.
        final String pendingState = activity.pendingStateVersion;
        activity.pendingStateVersion = null;
        if (pendingState != null && activity.cinavoBridge != null) {
            activity.cinavoBridge.postEvent("receiveStateChanged", "{\"version\":" + JSONObject.quote(pendingState) + "}");
        }
        // pageFinishedOnce guards one-time startup work. Later reloads skip both the background
        // thread and the delayed action.
        if (!activity.pageFinishedOnce) {
            activity.pageFinishedOnce = true;
            // DeferredAction 1 runs on its own named thread, off the main thread. DeferredAction 2
            // runs on the main handler 1800 ms after the first finish.
            new Thread(new DeferredAction(this, 1), "devplayer-fastboot133").start();
            activity.mainHandler.postDelayed(new DeferredAction(this, 2), 1800);
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Called on a WebView background thread for every request. The method never returns null,
        // so WebView never falls back to the network by itself.
        String path = request.getUrl().toString();
        // The app page is reachable under both the bare root and index.html. Any other URL is a
        // subresource or a forbidden target.
        boolean isApp = APP_URL.equals(path) || (APP_URL + "index.html").equals(path);
        // Non-GET requests are refused. The main frame may load only the app page, and the app
        // page may load only as the main frame. For example, an iframe pointing at the root, or a
        // navigation to /qrcode.min.js, both get a 403 with no-store.
        if (!"GET".equals(request.getMethod()) || request.isForMainFrame() != isApp) {
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                    Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
        }
        String url = request.getUrl().toString();
        WebResourceResponse response = null;
        if ("GET".equals(request.getMethod()) && !request.isForMainFrame() && APP_URL.concat("inter.ttf").equals(url)) {
            // The font comes from the app's raw resources and not from assets, so no IOException
            // path is needed here.
            response = new WebResourceResponse("font/ttf", null, activity.getResources().openRawResource(R.font.inter));
        } else if ("GET".equals(request.getMethod()) && !request.isForMainFrame() && APP_URL.concat("milky-way.webp").equals(url)) {
            try {
                // A missing webp asset gives an explicit 404 instead of falling through.
                response = new WebResourceResponse("image/webp", null, activity.getAssets().open("milky-way.webp"));
            } catch (IOException ignored) {
                response = new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        } else if (DisparoSecurity.isChannelLogoUrl(url) && "GET".equals(request.getMethod()) && !request.isForMainFrame()) {
            response = MainActivity.loadArtworkResponse(activity, url);
        } else if (!DisparoSecurity.isLocalUrl(url)) {
            response = new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        } else if (url.equals(APP_URL + "index.html") || url.equals(APP_URL)) {
            try {
                // indexServed flips from false to true once. The first index request runs the
                // prepared task on this thread and streams its result. Every later index request
                // decrypts the asset again with a 64 KiB buffer. If either path throws, response
                // stays null and the request ends in the final 404.
                if (MainActivity.indexServed(activity).compareAndSet(false, true)) {
                    MainActivity.indexPageTask(activity).run();
                    response = new WebResourceResponse("text/html", "UTF-8", (InputStream) MainActivity.indexPageTask(activity).get());
                } else {
                    response = new WebResourceResponse("text/html", "UTF-8", new BufferedInputStream(DisparoSecurity.openEncryptedAsset(activity, "index.html"), 65536));
                }
            } catch (Exception ignored) {
            }
        } else if (url.equals(APP_URL + "guide-artwork21.json")) {
            try {
                java.util.HashMap<String, String> headers = new java.util.HashMap<>();
                // The guide JSON is marked immutable for a year, so the WebView cache may reuse it
                // without asking again.
                headers.put("Cache-Control", "public, max-age=31536000, immutable");
                response = new WebResourceResponse("application/json", "UTF-8", 200, "OK", headers, new BufferedInputStream(DisparoSecurity.openEncryptedAsset(activity, "guide-artwork21.json"), 65536));
            } catch (Exception ignored) {
            }
        } else if (url.startsWith(APP_URL + "channels-fast133")) {
            String query = request.getUrl().getQuery();
            // The language runs from just after library= to the end of the query, so any later
            // parameters are part of it. A missing or unsupported value falls back to fr. A
            // supported value is cut to its first two characters.
            String lang = (query != null && query.contains("library="))
                    ? query.substring(query.indexOf("library=") + 8)
                    : null;
            if (lang == null || !MainActivity.isSupportedLanguage(lang)) lang = "fr";
            else lang = lang.substring(0, 2);
            try {
                InputStream fileStream = null;
                if ("fr".equals(lang)) {
                    // French may be served from bytes held in memory. They are cleared before use,
                    // so they are served once and later requests read the file.
                    byte[] pending = MainActivity.getPendingBytes(activity);
                    // Payloads of 512 bytes or less, in memory or on disk, are treated as absent
                    // and not served.
                    if (pending != null && pending.length > 512) {
                        MainActivity.clearPendingBytes(activity);
                        fileStream = new ByteArrayInputStream(pending);
                    }
                }
                if (fileStream == null) {
                    java.io.File file = new java.io.File(activity.getFilesDir(), "channels-" + lang + ".json");
                    if (file.isFile() && file.length() > 512) fileStream = new BufferedInputStream(activity.openFileInput("channels-" + lang + ".json"), 65536);
                }
                // When no usable data exists, the page receives {"empty":true} instead of an
                // error. The catch block below returns the same marker.
                if (fileStream == null) fileStream = new ByteArrayInputStream("{\"empty\":true}".getBytes(StandardCharsets.UTF_8));
                response = new WebResourceResponse("application/json", "UTF-8", fileStream);
            } catch (Exception ignored) {
                response = new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream("{\"empty\":true}".getBytes(StandardCharsets.UTF_8)));
            }
        } else if (url.equals(APP_URL + "devplayer-nature-lake-4k.jpg")
                || url.equals(APP_URL + "devplayer-nature-dawn-4k.jpg")) {
            try {
                java.util.HashMap<String, String> headers = new java.util.HashMap<>();
                headers.put("Cache-Control", "public, max-age=31536000, immutable");
                // Both accepted names are answered from the same bundled asset, with a one-year
                // immutable cache header.
                response = new WebResourceResponse("image/jpeg", null, 200, "OK", headers, activity.getAssets().open("devplayer-nature-lake-4k.jpg"));
            } catch (Exception ignored) {
            }
        } else if (url.startsWith(APP_URL + "actor-logos23/") || url.startsWith(APP_URL + "actor-logos24/")) {
            // The name is taken after whichever of the two prefixes matched. Both prefixes then
            // read from the actor-logos24 asset folder.
            final String objectName = url.substring(url.startsWith(APP_URL + "actor-logos23/")
                    ? (APP_URL + "actor-logos23/").length()
                    : (APP_URL + "actor-logos24/").length());
            // Only names on this exact list are served. The query is not stripped, so a name with
            // a query string attached does not match and gets a 404.
            final boolean allowed = "00efb5d7a4b0a390ca218d7c.webp".equals(objectName)
                    || "045c2c34c4e3f6c10be960c8.webp".equals(objectName)
                    || "04e737edd75d61f99fca5afe.webp".equals(objectName)
                    || "277edd20bc9054627bc7d7d4.webp".equals(objectName)
                    || "5b02f638630e47e6e7be2ec9.webp".equals(objectName)
                    || "5bbbf897260bff04022a6d4c.webp".equals(objectName)
                    || "6783d17aaa22662da73382f4.jpg".equals(objectName)
                    || "7137ff6cdcbcded9bd2d5068.webp".equals(objectName)
                    || "71b9475f45d68548901849ba.webp".equals(objectName)
                    || "747ddac667b8f9554308408a.webp".equals(objectName)
                    || "962c6839560b473861316ab7.jpg".equals(objectName)
                    || "9c5c9800eaaff8704443a7bf.webp".equals(objectName)
                    || "a47baebb1ab441639c200cae.webp".equals(objectName)
                    || "a803a76f7a277e1b5e86ec9c.webp".equals(objectName)
                    || "adc0212ae90b29c9eacdc6f0.svg".equals(objectName)
                    || "b594ba94722a93efca13a56b.webp".equals(objectName)
                    || "bb27c9ba3e18fb8cb1d51eb2.webp".equals(objectName)
                    || "ce72e6ebfb229a1361ebf75f.webp".equals(objectName)
                    || "d08229a82e4f8a58ff726d94.webp".equals(objectName)
                    || "d67724ff2621ef8bf3ec57d0.webp".equals(objectName)
                    || "dcfa45ba8b5fc4c57b66a66f.webp".equals(objectName)
                    || "e1d02549dd8b0f6e267536ed.webp".equals(objectName)
                    || "e361641204bc754b739460ab.webp".equals(objectName)
                    || "e6c9fdd5ff51ee2b4e56e33b.webp".equals(objectName)
                    || "f480df7f50099b37131d5844.jpg".equals(objectName)
                    || "f86938e44b9422caf12bbf05.webp".equals(objectName)
                    || "ff52f6e41f1f6aa6ab08e154.webp".equals(objectName);
            if (allowed) {
                try {
                    java.util.HashMap<String, String> headers = new java.util.HashMap<>();
                    headers.put("Cache-Control", "public, max-age=31536000, immutable");
                    // The content type follows the extension: .svg gives SVG, .webp gives WebP,
                    // and anything else on the list is served as JPEG.
                    String contentType = objectName.endsWith(".svg")
                            ? "image/svg+xml"
                            : objectName.endsWith(".webp") ? "image/webp" : "image/jpeg";
                    response = new WebResourceResponse(contentType, null, 200, "OK", headers,
                            activity.getAssets().open("actor-logos24/" + objectName));
                } catch (Exception ignored) {
                    // A listed name whose asset cannot be opened gets a 404 with no headers.
                    response = new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
                }
            } else {
                response = new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
            }
        } else if (url.startsWith(APP_URL + "replay-action73/")) {
            // The query is removed before matching, so name.webp?v=2 is looked up as name.webp.
            String assetName = url.substring((APP_URL + "replay-action73/").length());
            int query = assetName.indexOf('?');
            if (query >= 0) assetName = assetName.substring(0, query);
            // The pattern allows only lowercase letters, digits and hyphens before .webp. Slashes
            // and extra dots are therefore rejected before any asset path is built. A valid name
            // whose asset is missing leaves response null and ends in the final 404.
            if (assetName.matches("[a-z0-9-]+\\.webp")) {
                try {
                    java.util.HashMap<String, String> headers = new java.util.HashMap<>();
                    headers.put("Cache-Control", "public, max-age=31536000, immutable");
                    response = new WebResourceResponse("image/webp", null, 200, "OK", headers, activity.getAssets().open("replay-action73/" + assetName));
                } catch (Exception ignored) {
                }
            } else {
                response = new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        } else if (url.startsWith(APP_URL + "replay-motor75/")) {
            String assetName = url.substring((APP_URL + "replay-motor75/").length());
            int query = assetName.indexOf('?');
            if (query >= 0) assetName = assetName.substring(0, query);
            // Four requested names are answered with other bundled images. The substituted name
            // still has to pass the pattern check below.
            if ("mgp-gp12-czechia.jpg".equals(assetName)) assetName = "mgp-gp05-spain.jpg";
            else if ("mgp-gp18-indonesia.jpg".equals(assetName)) assetName = "mgp-gp10-netherlands.jpg";
            else if ("mgp-gp19-australia.jpg".equals(assetName)) assetName = "mgp-gp11-germany.jpg";
            else if ("mgp-gp20-malaysia.jpg".equals(assetName)) assetName = "mgp-gp13-austria.jpg";
            // Same rule as the webp branch, but for .jpg. Slashes and extra dots are rejected, and
            // a missing asset falls through to the final 404.
            if (assetName.matches("[a-z0-9-]+\\.jpg")) {
                try {
                    java.util.HashMap<String, String> headers = new java.util.HashMap<>();
                    headers.put("Cache-Control", "public, max-age=31536000, immutable");
                    response = new WebResourceResponse("image/jpeg", null, 200, "OK", headers, activity.getAssets().open("replay-motor75/" + assetName));
                } catch (Exception ignored) {
                }
            } else {
                response = new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        } else if (url.equals(APP_URL + "player-brand.png")) {
            try {
                java.util.HashMap<String, String> headers = new java.util.HashMap<>();
                headers.put("Cache-Control", "public, max-age=31536000, immutable");
                response = new WebResourceResponse("image/png", null, 200, "OK", headers, activity.getAssets().open("player-brand.png"));
            } catch (Exception ignored) {
            }
        } else if (url.equals(APP_URL + "qrcode.min.js")) {
            try {
                java.util.HashMap<String, String> headers = new java.util.HashMap<>();
                headers.put("Cache-Control", "public, max-age=31536000, immutable");
                // The script is decrypted on each request. The long cache header lets the WebView
                // avoid asking again.
                response = new WebResourceResponse("application/javascript", "UTF-8", 200, "OK", headers, DisparoSecurity.openEncryptedAsset(activity, "qrcode.min.js"));
            } catch (Exception ignored) {
            }
        } else if (url.startsWith(APP_URL + "catalog")) {
            String query = request.getUrl().getQuery();
            // The language is extracted as in the fast branch, but without validation or a
            // default. A null language is passed to catalogFileName as is.
            String lang = (query != null && query.contains("library="))
                    ? query.substring(query.indexOf("library=") + 8)
                    : null;
            try {
                response = new WebResourceResponse("application/json", "UTF-8",
                        new BufferedInputStream(activity.openFileInput(MainActivity.catalogFileName(lang)), 65536));
            } catch (Exception ignored) {
            }
        } else if (url.startsWith(APP_URL + "channels")) {
            String query = request.getUrl().getQuery();
            String lang = (query != null && query.contains("library="))
                    ? query.substring(query.indexOf("library=") + 8)
                    : null;
            try {
                String name = MainActivity.channelsFileName(lang);
                // When the combined file is requested and no usable French file exists (missing,
                // or 512 bytes or less), MainActivityAction 20 starts on a background thread to
                // produce it. The requested file is still served now.
                if ("channels-tous.json".equals(name)) {
                    java.io.File french = new java.io.File(activity.getFilesDir(), "channels-fr.json");
                    if (!french.isFile() || french.length() <= 512) {
                        new Thread(new MainActivityAction(activity, 20), "devplayer-splitfr133").start();
                    }
                }
                // If the file cannot be opened, response stays null and the page gets the final
                // 404.
                response = new WebResourceResponse("application/json", "UTF-8",
                        new BufferedInputStream(activity.openFileInput(name), 65536));
            } catch (Exception ignored) {
            }
        } else if (url.startsWith(APP_URL + "logo")) {
            String query = request.getUrl().getEncodedQuery();
            if (query != null && query.startsWith("u=")) {
                try {
                    String src = java.net.URLDecoder.decode(query.substring(2), "UTF-8");
                    byte[] bytes = null;
                    String logoMime = "";
                    if (src.startsWith("devplayer-fallback:") || src.startsWith("winter-fallback:")) {
                        String rawCode = src.substring(src.indexOf(':') + 1);
                        // Only letters, digits and plus signs are kept. An empty code becomes TV,
                        // and longer codes keep five characters. For example, ab-c d! becomes
                        // abcd, and ABCDEFG becomes ABCDE.
                        String code = rawCode.replaceAll("[^A-Za-z0-9+]", "");
                        if (code.isEmpty()) code = "TV";
                        if (code.length() > 5) code = code.substring(0, 5);
                        final String theme = activity.currentTheme();
                        // Panel and stroke colours follow the current theme. Any unknown theme,
                        // and velours for the stroke, use the default colours.
                        final String panelColor = "espresso".equals(theme) ? "#1d1612"
                                : "graphite".equals(theme) ? "#191c22"
                                : "velours".equals(theme) ? "#1b132a" : "#16171b";
                        final String accentColor = "espresso".equals(theme) ? "#e8c284"
                                : "graphite".equals(theme) ? "#e6e9ef" : "#e8cf9a";
                        final String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"72\" viewBox=\"0 0 120 72\">"
                                + "<rect x=\"2\" y=\"2\" width=\"116\" height=\"68\" rx=\"14\" fill=\"" + panelColor + "\" stroke=\"" + accentColor + "\" stroke-width=\"3\"/>"
                                + "<text x=\"60\" y=\"45\" text-anchor=\"middle\" font-family=\"sans-serif\" font-size=\"24\" font-weight=\"700\" fill=\"#f4f2ed\">"
                                + code
                                + "</text></svg>";
                        // Generated badges are built fresh on every request and are neither cached
                        // nor saved.
                        response = new WebResourceResponse("image/svg+xml", "UTF-8", new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
                    } else {
                        // Memory cache first. On a miss, the disk copy is read. If it has no
                        // stored type, the type is guessed from the bytes. Both caches are then
                        // filled so the next request stays in memory.
                        bytes = (byte[]) MainActivity.getLogoCache(activity).get(src);
                        logoMime = (String) MainActivity.getLogoMimeCache(activity).get(src);
                        if (bytes == null) {
                            bytes = MainActivity.readCachedLogo(activity, src);
                            if (bytes != null) {
                                logoMime = MainActivity.readLogoMimeType(activity, src);
                                if (logoMime == null) {
                                    try { logoMime = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes)); } catch (Exception ignored) {}
                                }
                                if (logoMime != null) {
                                    MainActivity.getLogoMimeCache(activity).put(src, logoMime);
                                }
                                MainActivity.getLogoCache(activity).put(src, bytes);
                            }
                        }
                    if (bytes == null) {
                        // Reached only when neither cache holds the source. Everything below
                        // blocks this request thread on the network.
                        long networkStage = SystemClock.elapsedRealtime();
                        // Actor photos: fetched by id, with an initials badge as fallback.
                        if (src.startsWith("devplayer-actor:") || src.startsWith("devplayer-actor2:") || src.startsWith("devplayer-actor3:") || src.startsWith("devplayer-actor4:")) {
                            String actorId = src.substring(src.indexOf(':') + 1).trim();
                            // A fetched photo must exceed 200 bytes to count. It is saved to disk
                            // and memory, then returned with a one-day cache header.
                            byte[] photo = MainActivity.fetchPersonImage(activity, actorId);
                            if (photo != null && photo.length > 200) {
                                MainActivity.saveLogo(activity, src, photo, "image/jpeg");
                                MainActivity.getLogoMimeCache(activity).put(src, "image/jpeg");
                                MainActivity.getLogoCache(activity).put(src, photo);
                                java.util.HashMap<String, String> headers = new java.util.HashMap<>();
                                headers.put("Cache-Control", "max-age=86400");
                                response = new WebResourceResponse("image/jpeg", null, 200, "OK", headers, new ByteArrayInputStream(photo));
                                return response;
                            }
                            // Without a usable photo, an initials badge is drawn. It is saved to
                            // disk only, so the next request finds it through readCachedLogo.
                            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"120\" viewBox=\"0 0 120 120\">"
                                    + "<defs><radialGradient id=\"g\" cx=\"50%\" cy=\"35%\" r=\"70%\"><stop offset=\"0%\" stop-color=\"#25221c\"/><stop offset=\"100%\" stop-color=\"#101114\"/></radialGradient></defs>"
                                    + "<circle cx=\"60\" cy=\"60\" r=\"60\" fill=\"url(#g)\"/>"
                                    + "<text x=\"60\" y=\"69\" text-anchor=\"middle\" font-family=\"sans-serif\" font-size=\"28\" font-weight=\"500\" letter-spacing=\"1\" fill=\"#e8cf9a\">"
                                    + MainActivity.initialsFor(activity, actorId) + "</text></svg>";
                            byte[] svgBytes = svg.getBytes(StandardCharsets.UTF_8);
                            MainActivity.saveLogo(activity, src, svgBytes, "image/svg+xml");
                            response = new WebResourceResponse("image/svg+xml", "UTF-8", new ByteArrayInputStream(svgBytes));
                            return response;
                        }
                        String fetchUrl = src;
                        // Set only when an image body was received.
                        boolean received = false;
                        // Channel logos: the URL is rebuilt from the configured base, and the
                        // bearer token is sent only to an allowed logo host.
                        if (src.startsWith("devplayer-channel:")) {
                            // The expected form is devplayer-channel:lang:id. Anything after a
                            // third colon stays in the ignored fourth part. The id must be all
                            // digits, and the language must be supported.
                            String[] bits = src.split(":", 4);
                            if (bits.length < 3 || !MainActivity.isSupportedLanguage(bits[1]) || !bits[2].matches("[0-9]+")) {
                                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                                        Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
                            }
                            org.json.JSONObject cfgObj = EncryptedConfigStore.readConfig(activity);
                            // The stored configuration must supply both a base URL and a token, or
                            // the request gets a non-cached 404.
                            String base = cfgObj.optString("base", "");
                            String token = cfgObj.optString("token", "");
                            if (base.isEmpty() || token.isEmpty()) {
                                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                                        Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
                            }
                            // The fetch URL is rebuilt from the configured base. For example,
                            // devplayer-channel:fr:42 becomes base/channel-logo?library=fr&id=42.
                            fetchUrl = base + "/channel-logo"
                                    + "?library=" + bits[1].substring(0, 2)
                                    + "&id=" + bits[2];
                            HttpURLConnection connection = (HttpURLConnection) new URL(fetchUrl).openConnection();
                            ConnectionConfigurator.checkOrigin(connection);
                            connection.setConnectTimeout(4000);
                            connection.setReadTimeout(6000);
                            // Redirects are not followed, so a 3xx counts as a failure, and the
                            // token is never carried to another location automatically.
                            connection.setInstanceFollowRedirects(false);
                            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
                            connection.setRequestProperty("Accept", "image/*");
                            if (!token.isEmpty()) {
                                // The token is attached only when the rebuilt URL passes the
                                // channel logo host check. Otherwise the request gets a 404 and no
                                // connection is made.
                                if (!DisparoSecurity.isChannelLogoUrl(fetchUrl)) {
                                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                                            Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
                                }
                                connection.setRequestProperty("Authorization", "Bearer " + token);
                            }
                            try {
                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    String ct = connection.getContentType();
                                    // Only a 200 with an image content type counts. Parameters are
                                    // dropped from the type, so image/png; q=1 is stored as
                                    // image/png.
                                    if (ct != null && ct.startsWith("image/")) {
                                        logoMime = ct.split(";", 2)[0].trim();
                                        try (InputStream in = connection.getInputStream()) {
                                            bytes = MainActivity.readAllBytes(in);
                                        }
                                        received = true;
                                    }
                                }
                            } finally {
                                connection.disconnect();
                            }
                        } else {
                            // Any other source is fetched as a plain URL without credentials.
                            HttpURLConnection connection = (HttpURLConnection) new URL(fetchUrl).openConnection();
                            ConnectionConfigurator.checkOrigin(connection);
                            connection.setConnectTimeout(4000);
                            connection.setReadTimeout(6000);
                            connection.setInstanceFollowRedirects(false);
                            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
                            connection.setRequestProperty("Accept", "image/*");
                            try {
                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    String ct = connection.getContentType();
                                    if (ct != null && ct.startsWith("image/")) {
                                        logoMime = ct.split(";", 2)[0].trim();
                                        try (InputStream in = connection.getInputStream()) { bytes = MainActivity.readAllBytes(in); }
                                        received = true;
                                    }
                                }
                            } finally { connection.disconnect(); }
                        }
                        // Any failed fetch gets a non-cached 404, and nothing is saved. This lets
                        // a later request try again.
                        if (!received) {
                            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                                    Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
                        }
                        // The fetched bytes are saved to disk and placed in the memory cache,
                        // which the next request checks first.
                        MainActivity.saveLogo(activity, src, bytes, logoMime);
                        networkStage = SystemClock.elapsedRealtime() - networkStage;
                        if (bytes != null && bytes.length > 0) {
                            if (logoMime != null) MainActivity.getLogoMimeCache(activity).put(src, logoMime);
                            MainActivity.getLogoCache(activity).put(src, bytes);
                        }
                    }
                    }
                    // Bytes are served only with a known image type, with a one-day cache header.
                    // Cached bytes whose type could not be found leave response null and end in a
                    // 404.
                    if (logoMime != null && logoMime.startsWith("image/")) {
                        java.util.HashMap<String, String> headers = new java.util.HashMap<>();
                        headers.put("Cache-Control", "max-age=86400");
                        response = new WebResourceResponse(logoMime, null, 200, "OK", headers, new ByteArrayInputStream(bytes));
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            // Any local URL that no branch recognises is answered with 404.
            response = new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
        // Only the app page gets these extra headers. Existing headers are copied first, so the
        // security headers are added without replacing them.
        if (isApp && response != null && "text/html".equals(response.getMimeType())) {
            java.util.HashMap<String, String> headers = new java.util.HashMap<>();
            if (response.getResponseHeaders() != null) headers.putAll(response.getResponseHeaders());
            headers.put("Content-Security-Policy", "frame-src 'none'; object-src 'none'");
            headers.put("X-Content-Type-Options", "nosniff");
            response.setResponseHeaders(headers);
        }
        // A null response comes from swallowed exceptions or skipped cases. It becomes a
        // non-cached 404, so nothing stale is kept.
        return response != null ? response : new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
    }

}
