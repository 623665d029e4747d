package net.ralbezo.live;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Origin allowlists, token checks and small shared helpers. Every URL check takes https only, with
 * no user info, on the default port, compares hosts case-insensitively, and answers false (never
 * throws) for null or unparsable input.
 */
public final class DisparoSecurity {
    /** Update mirrors (Endpoints.urls[2], [3]); the third entry retries the first mirror once. */
    public static final String[] MIRRORS = {"https://alpha.example", "https://beta.example", "https://alpha.example"};
    private static final String API_HOST = "gamma.example";
    private static final String LOCAL_HOST = "app.example";
    /**
     * Native CMS server: the panel at the base origin. The relay (RelayTask 9) and every other
     * request pass ConnectionConfigurator.checkOrigin, which admits only the base and API origins.
     */
    private static final String CUSTOM_HOST = "portal.example";
    private static final List<String> MIRROR_HOSTS = Arrays.asList("alpha.example", "beta.example");
    /** Stored base origin, then the API origin (behind activation_api and activation_web). */
    private static final List<String> BASES = Arrays.asList("https://portal.example", "https://gamma.example");
    private static final List<String> BASE_HOSTS = Arrays.asList("portal.example", API_HOST);
    /** The API origin and the base origin (/live/<id> and the native live URLs). */
    private static final List<String> MEDIA_HOSTS = Arrays.asList(API_HOST, CUSTOM_HOST);
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9._~+/-]{16,1024}=*");

    private DisparoSecurity() { }

    private static URL parse(String value) {
        try { return value == null ? null : new URL(value); } catch (Exception error) { return null; }
    }

    /** Lower-case host of an https URL without user info on the default port; otherwise null. */
    private static String host(URL url) {
        if (url == null || !"https".equals(url.getProtocol()) || url.getUserInfo() != null
                || (url.getPort() != -1 && url.getPort() != 443)) return null;
        String host = url.getHost();
        return host == null || host.isEmpty() ? null : host.toLowerCase(Locale.ROOT);
    }

    private static String host(String value) { return host(parse(value)); }

    private static boolean isIn(List<String> hosts, String host) { return host != null && hosts.contains(host); }

    /** Tries each URL in turn: an IOException moves on to the next, anything else propagates. */
    @SneakyThrows
    public static Object fetchFromMirrors(String[] urls, ValueResolver request) {
        IOException last = new IOException("No update mirror");
        for (String url : urls) {
            try {
                return request.evaluate(url);
            } catch (IOException unavailable) {
                last = unavailable;
            }
        }
        throw last;
    }

    public static boolean isMirrorUrl(URL url) { return isIn(MIRROR_HOSTS, host(url)); }

    /** A mirror URL whose path is exactly prefix + "/<digits>.apk", with no query or fragment. */
    public static boolean isApkUrl(URL url, String prefix) {
        return prefix != null && isMirrorUrl(url) && url.getQuery() == null && url.getRef() == null
                && url.getPath().matches(Pattern.quote(prefix) + "/[0-9]+\\.apk");
    }

    public static boolean isSameOrigin(URL url, String origin) {
        String host = host(url);
        return host != null && host.equals(host(origin));
    }

    /** HLS sub-resources and relay routes: any https URL on a media origin. */
    public static boolean isAllowedOrigin(String url) { return isIn(MEDIA_HOSTS, host(url)); }

    public static boolean isChannelLogoUrl(String url) {
        URL parsed = parse(url);
        return isIn(BASE_HOSTS, host(parsed)) && "/channel-logo".equals(parsed.getPath()) && parsed.getRef() == null;
    }

    public static boolean isLocalUrl(String url) { return LOCAL_HOST.equals(host(url)); }

    /** Exactly "https://host" for an accepted base: no path, port, query, fragment or user info. */
    public static boolean isBaseUrl(String url) {
        URL parsed = parse(url);
        return isIn(BASE_HOSTS, host(parsed)) && parsed.getPort() == -1 && parsed.getPath().isEmpty()
                && parsed.getQuery() == null && parsed.getRef() == null;
    }

    public static boolean isEmptyOrBaseUrl(String value, String path) {
        if (value == null) return false;
        if (value.isEmpty()) return true;
        for (String base : BASES) if (value.equals(base + path)) return true;
        return false;
    }

    /** token68-style, 16 to 1024 characters, so it is safe inside a "Bearer " header. */
    public static boolean isValidToken(String token) { return token != null && TOKEN.matcher(token).matches(); }

    /** A whole Authorization value: "Bearer " followed by a valid token. */
    public static boolean isBearerToken(String value) {
        return value != null && value.startsWith("Bearer ") && isValidToken(value.substring(7));
    }

    public static boolean isApiUrl(String url) { return API_HOST.equals(host(url)); }

    /** A media-origin URL with a path segment equal to mediaId, or to mediaId plus an extension. */
    public static boolean isMediaUrl(String url, String mediaId) {
        if (mediaId == null || mediaId.isEmpty() || !isAllowedOrigin(url)) return false;
        for (String segment : parse(url).getPath().split("/"))
            if (segment.equals(mediaId) || segment.startsWith(mediaId + ".")) return true;
        return false;
    }

    /** The relay's upstream: a media-origin URL with a non-empty path. */
    public static boolean isMediaUrl(String url) { return isAllowedOrigin(url) && parse(url).getPath().length() > 1; }

    /** A native CMS server base: the custom domain with an empty or "/" path and nothing else. */
    public static boolean isCustomDomainUrl(String url) {
        URL parsed = parse(url);
        return CUSTOM_HOST.equals(host(parsed)) && parsed.getPort() == -1 && parsed.getQuery() == null
                && parsed.getRef() == null && (parsed.getPath().isEmpty() || parsed.getPath().equals("/"));
    }

    /** "active" iff active; otherwise "unlinked" without a token, "expired" past expiry, else "inactive". */
    public static String accountStatus(boolean active, long responseExpiry, long serverTime, long cachedExpiry, boolean hasToken) {
        if (active) return "active";
        if (!hasToken) return "unlinked";
        long expiry = responseExpiry > 0 ? responseExpiry : cachedExpiry;
        return expiry > 0 && expiry <= serverTime ? "expired" : "inactive";
    }

    /** Debug logging, silent unless the "Disparo" tag is loggable at DEBUG; never throws. */
    public static void logDebug(String message) {
        try {
            if (Log.isLoggable("Disparo", Log.DEBUG)) Log.d("Disparo", String.valueOf(message));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** "mm:ss", or "h:mm:ss" from one hour; negative values count as 0. */
    public static String formatTime(long ms) {
        long seconds = Math.max(0L, ms) / 1000L;
        return seconds >= 3600L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    /** Opens a bundled asset as stored. */
    public static InputStream openEncryptedAsset(MainActivity activity, String name) throws IOException {
        return activity.getAssets().open(name);
    }
}
