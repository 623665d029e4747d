/*
 * Runs one of several unrelated jobs chosen by type, and each case casts target and argument to
 * the classes it expects: finishing an account-status job, checking for updates, posting work to
 * activities, scrolling a control bar, and pushing update data into a page. Types 7 and 9 form a
 * loopback HTTP relay: the type 7 loop accepts connections on the activity's relaySocket and
 * submits each one to networkExecutor as a type 9 task. That task checks the request path against
 * sessionId and streamToken, fetches the matching upstream resource and writes the reply. Type 9
 * rereads shared MainActivity fields and stops once currentUrl or streamToken change.
 */
package app.relay;

import android.app.job.JobParameters;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import net.ralbezo.live.AccountStatusCache;
import net.ralbezo.live.AccountStatusJob45;
import net.ralbezo.live.CompanionInstallActivity48;
import net.ralbezo.live.ConsoleErrorClient;
import net.ralbezo.live.Diagnostics;
import net.ralbezo.live.HlsManifests;
import net.ralbezo.live.ConnectionConfigurator;
import net.ralbezo.live.JobFinishRunnable;
import net.ralbezo.live.MainActivity;
import net.ralbezo.live.DisparoSecurity;
import net.ralbezo.live.ResultCallback;
import net.ralbezo.live.UpdateInfo;
import net.ralbezo.live.UpdateManager;

import org.json.JSONObject;

// Runnable that performs one of several background or UI tasks, chosen by its type.
public final class RelayTask implements Runnable {
    /**
     * Any value other than 1 through 9 falls to the default branch, which treats target as a
     * ConsoleErrorClient.
     */
    public final int type;
    public final Object target;
    public final Object argument;

    /**
     * Parameters come in the order target, argument, type. Callers must pass objects of the
     * classes the chosen case casts to, or run throws ClassCastException.
     */
    public RelayTask(Object target, Object argument, int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (type) {
            case 1:
                AccountStatusJob45 job = (AccountStatusJob45) target;
                JobParameters params = (JobParameters) argument;
                Context ctx = job.getApplicationContext();
                boolean ok = true;
                boolean hasToken = false;
                // The token hash is read under the AccountStatusCache class lock. If reading it
                // throws, hasToken stays false, so the fetch is skipped and the job still reports
                // success.
                synchronized (AccountStatusCache.class) {
                    try {
                        hasToken = !AccountStatusCache.tokenHash(ctx).isEmpty();
                    } catch (Exception exception) {
                    }
                }
                // The status fetch runs only when a token exists, and only a null result marks the
                // job as failed. With no token, ok stays true.
                if (hasToken && AccountStatusCache.fetchAccountStatus(job.getApplicationContext(), true, false) == null) {
                    ok = false;
                }
                // Completion is handed to the main looper through JobFinishRunnable along with the
                // original parameters and the outcome.
                new Handler(Looper.getMainLooper()).post(new JobFinishRunnable(job, params, ok));
                break;
            case 2:
                UpdateManager manager = (UpdateManager) target;
                ResultCallback callback = (ResultCallback) argument;
                try {
                    UpdateInfo info = manager.fetchManifest();
                    JSONObject payload = new JSONObject();
                    // The state is "available" only when the manifest's versionCode is strictly
                    // greater. For example, a manifest at 42 against an installed 42 gives
                    // "current".
                    payload.put("state", info.versionCode > manager.currentVersionCode() ? "available" : "current");
                    payload.put("version_code", info.versionCode);
                    payload.put("version_name", info.versionName);
                    callback.onResult(payload.toString());
                } catch (Exception exception) {
                    // Any failure, whether in fetching the manifest or in building the JSON,
                    // produces the fixed "unavailable" payload instead.
                    callback.onResult("{\"state\":\"unavailable\"}");
                } finally {
                    // The started flag is cleared on every outcome, including when the callback
                    // itself throws.
                    manager.started.set(false);
                }
                break;
            case 3:
                CompanionInstallActivity48.runIfAlive((CompanionInstallActivity48) target, (Runnable) argument);
                break;
            case 4:
                MainActivity gateActivity = (MainActivity) target;
                HashMap<String, String> requestHeaders = (HashMap<String, String>) argument;
                try {
                    // Activation errors are swallowed, so a failed activation leaves no trace
                    // here.
                    gateActivity.playbackGate.ensureActivated(gateActivity, requestHeaders);
                } catch (Exception ignored) {
                }
                break;
            case 5:
                MainActivity statusActivity = (MainActivity) target;
                JSONObject status = (JSONObject) argument;
                statusActivity.applyAccountStatus(status);
                break;
            case 6:
                MainActivity scrollActivity = (MainActivity) target;
                Button button = (Button) argument;
                try {
                    // Scrolls so the button's left edge sits dp(36) in from the left, clamped at
                    // 0. For example, if getLeft is 200 and dp(36) returns 108, the scroll goes to
                    // x = 92; if getLeft is 50, it goes to 0.
                    scrollActivity.controlScroll.smoothScrollTo(Math.max(0, button.getLeft() - scrollActivity.dp(36.0F)), 0);
                } catch (Exception ignored) {
                }
                break;
            case 7:
                MainActivity relayActivity = (MainActivity) target;
                ServerSocket serverSocket = (ServerSocket) argument;
                // The loop ends as soon as the activity replaces relaySocket with another socket
                // or this socket closes.
                while (serverSocket == relayActivity.relaySocket && !serverSocket.isClosed()) {
                    Socket socket;
                    try {
                        // Closing the server socket makes accept throw, which ends the loop
                        // through the return below.
                        socket = serverSocket.accept();
                        try {
                            relayActivity.networkExecutor.execute(new RelayTask(relayActivity, socket, 9));
                        } catch (RejectedExecutionException rejectedExecutionException) {
                            try {
                                // When the executor refuses the task, the accepted socket is
                                // closed at once so the client is not left waiting.
                                socket.close();
                            } catch (Exception exception) {
                            }
                        }
                    } catch (Exception exception) {
                        return;
                    }
                }
                break;
            case 8:
                MainActivity webActivity = (MainActivity) target;
                String updateJson = (String) argument;
                // Nothing is sent until the page has loaded and a WebView exists, so data arriving
                // earlier is dropped.
                if (webActivity.pageLoaded) {
                    WebView webView = webActivity.webView;
                    if (webView != null) {
                        // JSONObject.quote turns the JSON text into a JavaScript string literal,
                        // so the page receives a string. The && guard skips the call when the page
                        // has not defined the function.
                        webView.evaluateJavascript("window.receiveUpdateInfo28&&window.receiveUpdateInfo28(" + JSONObject.quote(updateJson) + ")", null);
                    }
                }
                break;
            case 9:
                // Local relay: answers one player request by proxying it to the current media URL.
                MainActivity mediaActivity = (MainActivity) target;
                Socket client = (Socket) argument;
                HttpURLConnection conn = null;
                try {
                    // Disables Nagle batching and asks for a 256 KiB send buffer; a refused buffer
                    // size is ignored. The 20-second timeout bounds how long a read from the
                    // player can block.
                    client.setTcpNoDelay(true);
                    try {
                        client.setSendBufferSize(262144);
                    } catch (Exception ignored) {
                    }
                    client.setSoTimeout(20000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
                    // Only the request line is read here. A null line means the client closed
                    // before sending one, and the finally block closes the socket.
                    String request = reader.readLine();
                    if (request == null) {
                        return;
                    }
                    // The split limit of 3 turns "GET /p HTTP/1.1" into method, path and version,
                    // and an input with no space leaves path empty.
                    String[] requestParts = request.split(" ", 3);
                    String path = requestParts.length > 1 ? requestParts[1] : "";
                    String expected = mediaActivity.streamToken;
                    String prefix = "/" + mediaActivity.sessionId + "/" + expected + "/";
                    // An empty streamToken, or a path without the exact "/sessionId/token/"
                    // prefix, gets no response at all: the socket is simply closed.
                    if (!expected.isEmpty() && path.startsWith(prefix)) {
                        mediaActivity.playbackSocket = client;
                        String method = requestParts.length > 0 ? requestParts[0].toUpperCase(Locale.US) : "GET";
                        String range = null;
                        String ifRange = null;
                        // Reads at most 100 header lines and stops at the blank line that ends the
                        // headers. Only Range and If-Range are kept, matched without regard to
                        // case; the substring offsets 6 and 9 are the lengths of "range:" and
                        // "if-range:".
                        for (int line = 0; line < 100; line++) {
                            String headerLine = reader.readLine();
                            if (headerLine == null || headerLine.isEmpty()) break;
                            if (headerLine.toLowerCase().startsWith("range:")) {
                                range = headerLine.substring(6).trim();
                            }
                            if (headerLine.toLowerCase().startsWith("if-range:")) {
                                ifRange = headerLine.substring(9).trim();
                            }
                        }
                        String activeUrl = mediaActivity.currentUrl;
                        String mediaUrl = mediaActivity.directMediaUrl;
                        // Rechecks shared state after the headers are read: the current URL must
                        // still equal playbackUrl, the token must be unchanged, and directMediaUrl
                        // must pass isMediaUrl. Otherwise the socket is closed with no reply.
                        if (activeUrl == null || !activeUrl.equals(mediaActivity.playbackUrl) || !expected.equals(mediaActivity.streamToken) || !DisparoSecurity.isMediaUrl(mediaUrl)) {
                            return;
                        }
                        // The part of the path after the prefix is resolved against the media URL
                        // to pick the upstream resource.
                        URL routedUrl = HlsManifests.resolveLocalRoute(new URL(mediaUrl), path.substring(prefix.length()));
                        String relayUrl = routedUrl.toExternalForm();
                        conn = (HttpURLConnection) new URL(relayUrl).openConnection();
                        ConnectionConfigurator.checkOrigin(conn);
                        boolean sameOrigin = false;
                        // HEAD is forwarded as HEAD and every other method as GET. Identity
                        // encoding keeps the body and its Content-Length byte-for-byte as sent
                        // upstream.
                        conn.setRequestMethod("HEAD".equals(method) ? "HEAD" : "GET");
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        HashMap<String, String> headerMap = mediaActivity.playbackHeaders;
                        String bearer = headerMap == null ? null : headerMap.get("Authorization");
                        try {
                            // If the origin check throws, sameOrigin stays false, so no
                            // Authorization header is forwarded.
                            sameOrigin = DisparoSecurity.isSameOrigin(new URL(relayUrl), "https://gamma.example");
                        } catch (Exception exception) {
                        }
                        // The stored Authorization value is forwarded only to the gamma origin,
                        // and only when it passes isBearerToken.
                        if (sameOrigin && DisparoSecurity.isBearerToken(bearer)) {
                            conn.setRequestProperty("Authorization", bearer);
                        }
                        if (range != null) {
                            conn.setRequestProperty("Range", range);
                        }
                        if (ifRange != null) {
                            conn.setRequestProperty("If-Range", ifRange);
                        }
                        conn.setConnectTimeout(6000);
                        conn.setReadTimeout(12000);
                        int code = conn.getResponseCode();
                        Diagnostics.recordEvent("player_stage", "http_status", code);
                        DisparoSecurity.logDebug("media_relay_http=" + code);
                        OutputStream output = client.getOutputStream();
                        // A 3xx status is refused by throwing before anything is written, so the
                        // player gets an empty, closed connection.
                        if (code >= 300 && code < 400) {
                            throw new IOException("Nova media redirect refused");
                        }
                        java.io.InputStream input = null;
                        // A body is opened only for non-HEAD 200 or 206 responses. The 32 KiB
                        // buffered wrapper is what hasM3u8Signature takes, so it can inspect the
                        // start of the body.
                        if (!"HEAD".equals(method) && (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL)) {
                            input = new java.io.BufferedInputStream(conn.getInputStream(), 32768);
                        }
                        // A response counts as a playlist if its URL or content type says so, or
                        // if its bytes carry the playlist signature.
                        if (input != null
                            && (HlsManifests.isHlsUrl(routedUrl, conn.getContentType())
                            || HlsManifests.hasM3u8Signature((java.io.BufferedInputStream) input))) {
                            // A 206 playlist is rejected by throwing, because the rewrite below
                            // needs the whole manifest.
                            if (code != HttpURLConnection.HTTP_OK) {
                                throw new IOException("Nova HLS returned a partial manifest");
                            }
                            try (InputStream manifestInput = input) {
                                byte[] body = MainActivity.readLimited(manifestInput, 2097152);
                                byte[] manifest = HlsManifests.rewriteManifest(routedUrl, body, "http://127.0.0.1:" + client.getLocalPort() + prefix);
                                String headers = "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Type: application/vnd.apple.mpegurl\r\nContent-Length: " + manifest.length + "\r\n\r\n";
                                output.write(headers.getBytes("US-ASCII"));
                                output.write(manifest);
                                output.flush();
                            }
                            return;
                        }
                        String message = conn.getResponseMessage();
                        // A missing status message, or one containing CR or LF, is replaced with
                        // "Response" so it cannot break the status line.
                        if (message == null || message.indexOf('\r') >= 0 || message.indexOf('\n') >= 0) {
                            message = "Response";
                        }
                        StringBuilder response = new StringBuilder();
                        response.append("HTTP/1.1 ").append(code).append(' ').append(message).append("\r\n");
                        response.append("Connection: close\r\n");
                        // Only these four headers are copied upstream to the player, and each
                        // response is followed by Connection: close, since each socket carries one
                        // reply.
                        String[] headerNames = {"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"};
                        for (int index = 0; index < headerNames.length; index++) {
                            String name = headerNames[index];
                            String value = conn.getHeaderField(name);
                            if (value != null) {
                                response.append(name).append(": ").append(value).append("\r\n");
                            }
                        }
                        conn.getHeaderField("Content-Range");
                        output.write((response + "\r\n").getBytes("US-ASCII"));
                        output.flush();
                        if (input != null) {
                            byte[] buffer = new byte[262144];
                            int flushes = 0;
                            int reconnects = 0;
                            // Retrying is allowed only for a full 200 response whose path ends in
                            // "/stream", whose relay URL contains "/live/", and that had no Range
                            // header. A ranged request for a recording therefore never reconnects.
                            boolean reconnectable = code == HttpURLConnection.HTTP_OK && path.endsWith("/stream") && relayUrl.contains("/live/") && range == null;
                            while (true) {
                                IOException failure = null;
                                boolean writeFailed = false;
                                try {
                                    int read = input.read(buffer);
                                    // Copying stops at end of stream, when currentUrl or
                                    // streamToken change (for example on a channel switch), or
                                    // when the client socket closes.
                                    if (read == -1 || !activeUrl.equals(mediaActivity.currentUrl) || !expected.equals(mediaActivity.streamToken) || client.isClosed()) break;
                                    try {
                                        output.write(buffer, 0, read);
                                        // Only the first three chunks are flushed at once; after
                                        // that, writes go out as the stream sends them.
                                        if (flushes < 3) {
                                            output.flush();
                                            flushes += 1;
                                        }
                                        continue;
                                    } catch (IOException e) {
                                        failure = e;
                                        writeFailed = true;
                                    }
                                } catch (IOException e) {
                                    failure = e;
                                }
                                // After a read or write failure, the upstream stream and
                                // connection are both closed before deciding whether to retry.
                                try {
                                    input.close();
                                } catch (Exception exception) {
                                }
                                try {
                                    conn.disconnect();
                                } catch (Exception exception) {
                                }
                                // Only an upstream read failure on a live stream is retried, at most three times.
                                if (writeFailed
                                    || client.isClosed()
                                    || !reconnectable
                                    || mediaActivity.stopped
                                    || !activeUrl.equals(mediaActivity.currentUrl)
                                    || !expected.equals(mediaActivity.streamToken)
                                    || reconnects >= 3) {
                                    // A write failure means the player is gone, so it is never
                                    // retried. The rethrown exception reaches the outer catch, and
                                    // the finally block closes both ends.
                                    throw failure;
                                }
                                reconnects++;
                                Diagnostics.recordEvent("player_stage", "relay_micro_reconnect", reconnects);
                                try {
                                    // The back-off grows with each attempt: 150, 300 and then 450
                                    // ms.
                                    Thread.sleep(150L * reconnects);
                                } catch (InterruptedException interrupted) {
                                    break;
                                }
                                // State is checked again after sleeping, since the stream may have
                                // been stopped or switched in the meantime.
                                if (mediaActivity.stopped
                                    || !activeUrl.equals(mediaActivity.currentUrl)
                                    || !expected.equals(mediaActivity.streamToken)
                                    || client.isClosed()) {
                                    break;
                                }
                                // The reconnect sends a plain GET with no Range and a 5-second
                                // connect timeout. Its body is appended to the response the player
                                // already has, without new headers.
                                conn = (HttpURLConnection) new URL(relayUrl).openConnection();
                                ConnectionConfigurator.checkOrigin(conn);
                                conn.setRequestMethod("GET");
                                conn.setRequestProperty("Accept-Encoding", "identity");
                                if (sameOrigin && DisparoSecurity.isBearerToken(bearer)) {
                                    conn.setRequestProperty("Authorization", bearer);
                                }
                                conn.setConnectTimeout(5000);
                                conn.setReadTimeout(12000);
                                // Any status other than 200 on reconnect ends the copy, and the
                                // stream ends normally.
                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    input = conn.getInputStream();
                                    continue;
                                }
                                break;
                            }
                            try {
                                input.close();
                            } catch (Exception exception) {
                            }
                        }
                        output.flush();
                    }
                } catch (Exception exception) {
                } finally {
                    // The finally block runs on every path, including the early returns, so the
                    // upstream connection and the player socket are always released.
                    if (conn != null) conn.disconnect();
                    try {
                        client.close();
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                ConsoleErrorClient errorClient = (ConsoleErrorClient) target;
                String tag = (String) argument;
                // The activity state is released under the key "js_" followed by the tag.
                errorClient.activity.releaseActivityState("js_" + tag);
                break;
        }
    }
}
