package net.ralbezo.live;

import app.relay.ActivityRegistry;

/**
 * Does blocking network I/O, so it must run off the main thread. Every outcome is posted back to
 * mainHandler.
 */
public final class StreamUrlResolver implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long token;
    public final String url;
    public final java.util.HashMap<String, String> headers;
    public final boolean isLive;
    public final android.widget.FrameLayout.LayoutParams layoutParams;

    public StreamUrlResolver(final MainActivity activity, final long token, final String url, final java.util.HashMap<String, String> headers, final boolean isLive, final android.widget.FrameLayout.LayoutParams layoutParams, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.token = token;
        this.url = url;
        this.headers = headers;
        this.isLive = isLive;
        this.layoutParams = layoutParams;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                final MainActivity a = activity;
                final long t = token;
                final String u = url;
                final java.util.HashMap<String, String> h = headers;
                final boolean live = isLive;
                final android.widget.FrameLayout.LayoutParams lp = layoutParams;
                // Checked once before blocking work; the generation can still change while the
                // request runs.
                if (t != a.playbackGeneration.get()) return;
                String resolved = null;
                // If the profile lookup is skipped or fails for any reason, mode 1 of
                // PlaybackTimeoutRunnable is posted. It reports a player failure only if this
                // generation is still current.
                if (!a.playbackGate.closed && NativeAccountManager.isMediaPath(u)) {
                    try {
                        final String auth = h != null ? h.get("Authorization") : null;
                        if (DisparoSecurity.isBearerToken(auth)) {
                            final android.net.Uri media = android.net.Uri.parse(u);
                            final String mediaId = media.getLastPathSegment();
                            final String lang = media.getQueryParameter("library");
                            // Anything other than two lowercase letters falls back to "fr".
                            final String safeLang = lang != null && lang.matches("[a-z]{2}") ? lang : "fr";
                            final String profileUrl = NativeAccountManager.profileUrl + "?transport=native-https-v1&id=" + android.net.Uri.encode(mediaId) + "&library=" + android.net.Uri.encode(safeLang);
                            final java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(profileUrl).openConnection();
                            ConnectionConfigurator.checkOrigin(c);
                            // Redirects are not followed, so any non-200 response, including 3xx,
                            // yields no URL.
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
                                    // Setting Accept-Encoding manually disables transparent
                                    // decompression, so gzip is unwrapped here when the server
                                    // labels it.
                                    if (input != null && "gzip".equalsIgnoreCase(c.getContentEncoding())) input = new java.util.zip.GZIPInputStream(input, 8192);
                                    // Bodies larger than 64 KiB are rejected.
                                    boolean tooLarge = false;
                                    try {
                                        final byte[] buffer = new byte[4096];
                                        int read;
                                        while ((read = input.read(buffer)) != -1) {
                                            // The limit counts decompressed bytes: exactly 65536
                                            // is accepted, and one byte more rejects the whole
                                            // body.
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
                                        if (DisparoSecurity.isApiUrl(candidate) || DisparoSecurity.isMediaUrl(candidate, mediaId)) resolved = candidate;
                                    }
                                }
                            } finally { c.disconnect(); }
                        }
                    } catch (Exception ignored) { }
                }
                if (resolved != null) {
                    // The headers map is modified in place before being handed on, so its owner
                    // also loses these two entries.
                    ActivityRegistry.releaseActivity(a);
                    h.remove("X-Disparo-Playback");
                    h.remove("X-Disparo-App");
                    a.mainHandler.post(new PlaybackStartTask(a, t, u, resolved, live, h, lp, 1));
                } else {
                    a.mainHandler.post(new PlaybackTimeoutRunnable(a, t, 1));
                }
                return;
            }
            default: {
                final long t = token;
                final String u = url;
                final java.util.HashMap<String, String> h = headers;
                final boolean live = isLive;
                final android.widget.FrameLayout.LayoutParams lp = layoutParams;
                final MainActivity a = activity;
                final android.os.Handler main = a.mainHandler;
                if (t != a.playbackGeneration.get()) return;
                try {
                    // Any exception from the gate becomes a PlaybackFailureTask on the main
                    // thread, carrying the same token.
                    final String resolved = a.playbackGate.resolveStreamUrl(a, u, h);
                    main.post(new PlaybackStartTask(a, t, u, resolved, live, h, lp, 0));
                } catch (final Exception error) {
                    main.post(new PlaybackFailureTask(a, t, error, 0));
                }
                return;
            }
        }
    }

}
