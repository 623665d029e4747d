/*
 * Resolves the stream URL for a playback attempt and posts the outcome to the main thread through
 * mainHandler. The work is abandoned if the playback generation has changed. Mode 0 fetches a
 * replacement URL from the profile endpoint, but only when the gate is open, the URL is a media
 * path and a bearer Authorization header exists. An accepted URL starts PlaybackStartTask mode 1;
 * otherwise PlaybackTimeoutRunnable mode 1 reports failure. Other modes delegate to
 * playbackGate.resolveStreamUrl and post a start task or a failure task.
 */
package net.ralbezo.live;

import app.relay.ActivityRegistry;

public final class StreamUrlResolver implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long generation;
    public final String url;
    public final java.util.HashMap<String, String> headers;
    public final boolean isLive;
    public final android.widget.FrameLayout.LayoutParams layoutParams;

    public StreamUrlResolver(final MainActivity activity, final long generation, final String url, final java.util.HashMap<String, String> headers, final boolean isLive, final android.widget.FrameLayout.LayoutParams layoutParams, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.generation = generation;
        this.url = url;
        this.headers = headers;
        this.isLive = isLive;
        this.layoutParams = layoutParams;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Checked before any network work, so a superseded attempt costs nothing.
                if (generation != activity.playbackGeneration.get()) return;
                String resolved = null;
                if (!activity.playbackGate.closed && NativeAccountManager.isMediaPath(url)) {
                    try {
                        final String auth = headers != null ? headers.get("Authorization") : null;
                        if (DisparoSecurity.isBearerToken(auth)) {
                            final android.net.Uri media = android.net.Uri.parse(url);
                            final String mediaId = media.getLastPathSegment();
                            final String lang = media.getQueryParameter("library");
                            // The library value is accepted only as two lowercase letters; any
                            // other value becomes "fr".
                            final String safeLang = lang != null && lang.matches("[a-z]{2}") ? lang : "fr";
                            final String requestUrl = NativeAccountManager.profileUrl + "?transport=native-https-v1&id=" + android.net.Uri.encode(mediaId) + "&library=" + android.net.Uri.encode(safeLang);
                            final java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(requestUrl).openConnection();
                            ConnectionConfigurator.checkOrigin(c);
                            // Redirects are not followed, so a 3xx response fails the 200 check
                            // and leaves resolved null.
                            c.setInstanceFollowRedirects(false);
                            c.setConnectTimeout(6000);
                            c.setReadTimeout(8000);
                            c.setRequestProperty("Accept", "application/json");
                            c.setRequestProperty("Accept-Encoding", "gzip");
                            c.setRequestProperty("Authorization", auth);
                            try {
                                if (c.getResponseCode() == 200) {
                                    final java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
                                    java.io.InputStream input = c.getInputStream();
                                    // The stream is unzipped only when the server declares gzip
                                    // encoding.
                                    if (input != null && "gzip".equalsIgnoreCase(c.getContentEncoding())) input = new java.util.zip.GZIPInputStream(input, 8192);
                                    // Bodies larger than 64 KiB are rejected.
                                    boolean tooLarge = false;
                                    try {
                                        final byte[] buffer = new byte[4096];
                                        int read;
                                        while ((read = input.read(buffer)) != -1) {
                                            // Example: with 64000 bytes buffered, a read of 4096
                                            // makes 68096 > 65536, so the body is discarded. A
                                            // body of exactly 65536 bytes is kept.
                                            if (output.size() + read > 65536) {
                                                tooLarge = true;
                                                break;
                                            }
                                            output.write(buffer, 0, read);
                                        }
                                    } finally { if (input != null) input.close(); }
                                    if (!tooLarge) {
                                        final org.json.JSONObject profile = new org.json.JSONObject(new String(output.toByteArray(), "UTF-8"));
                                        final String candidate = profile.optString("url", "");
                                        // A candidate that passes neither check leaves resolved
                                        // null, which takes the failure path below.
                                        if (DisparoSecurity.isApiUrl(candidate) || DisparoSecurity.isMediaUrl(candidate, mediaId)) resolved = candidate;
                                    }
                                }
                            } finally { c.disconnect(); }
                        }
                    } catch (Exception ignored) { }
                }
                // Any network, timeout, gzip or JSON error was swallowed above, so all of them end
                // as the failure runnable. headers is non-null here, because resolved is set only
                // after Authorization came from the map.
                if (resolved != null) {
                    ActivityRegistry.releaseLibVlc(activity);
                    // These two headers are removed before the headers are handed to the started
                    // playback.
                    headers.remove("X-Disparo-Playback");
                    headers.remove("X-Disparo-App");
                    activity.mainHandler.post(new PlaybackStartTask(activity, generation, url, resolved, isLive, headers, layoutParams, 1));
                } else {
                    activity.mainHandler.post(new PlaybackTimeoutRunnable(activity, generation, 1));
                }
                return;
            }
            default: {
                if (generation != activity.playbackGeneration.get()) return;
                try {
                    // Any exception from the gate becomes a PlaybackFailureTask on the main
                    // thread, carrying the same generation.
                    final String resolved = activity.playbackGate.resolveStreamUrl(activity, url, headers);
                    activity.mainHandler.post(new PlaybackStartTask(activity, generation, url, resolved, isLive, headers, layoutParams, 0));
                } catch (final Exception error) {
                    activity.mainHandler.post(new PlaybackFailureTask(activity, generation, error, 0));
                }
                return;
            }
        }
    }

}
