/*
 * Rewrites HLS playlists so that media references go through a local asset route. toProxyUri
 * resolves a reference against the manifest URL, checks its origin and hex-encodes the absolute
 * URL after the stream prefix. rewriteManifest applies toProxyUri to URI lines and to quoted URI
 * attributes. resolveLocalRoute reverses the encoding and repeats the origin check.
 */
package net.ralbezo.live;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rewrites HLS manifests so every referenced URI goes through a local route and stays on an allowed origin. */
public abstract class HlsManifests {
    /**
     * Group 1 keeps the attribute name and equals sign, group 2 the quoted value, matched
     * case-insensitively.
     */
    public static final Pattern URI_ATTRIBUTE_PATTERN = Pattern.compile("(?i)([A-Z0-9-]*URI\\s*=\\s*)\"([^\"]+)\"");
    /**
     * Matches a URI= prefix whether or not a quoted value follows, so attribute text that the full
     * pattern skipped can be detected.
     */
    public static final Pattern URI_PREFIX_PATTERN = Pattern.compile("(?i)([A-Z0-9-]*URI\\s*=)");
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static boolean hasM3u8Signature(BufferedInputStream in) throws IOException {
        // The read limit of 12 is more than the 10 bytes peeked, so reset can return the stream to
        // the mark for the caller's real read.
        in.mark(12);
        try {
            byte[] data = new byte[10];
            int read = 0;
            while (read < data.length) {
                int chunk = in.read(data, read, data.length - read);
                if (chunk < 0) break;
                read += chunk;
            }
            String header = new String(data, 0, read, StandardCharsets.UTF_8);
            // Ten bytes are enough for #EXTM3U after a UTF-8 byte order mark, which is three bytes
            // plus seven.
            return header.startsWith("#EXTM3U") || header.startsWith("\uFEFF#EXTM3U");
        } finally {
            in.reset();
        }
    }

    public static boolean isHlsUrl(URL url, String contentType) {
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        String path = url.getPath().toLowerCase(Locale.ROOT);
        // Either the path extension or a content type containing mpegurl is enough; a null content
        // type only rules out the second test.
        return path.endsWith(".m3u8") || path.endsWith(".m3u") || type.contains("mpegurl");
    }

    public static String toProxyUri(URL base, String reference, String streamPrefix) throws IOException {
        // Braces would be HLS variable references, and these are refused instead of being
        // resolved.
        if (reference.indexOf('{') >= 0 || reference.indexOf('}') >= 0) throw new IOException("Unsupported HLS variable");
        URL target = new URL(base, reference);
        if (!DisparoSecurity.isAllowedOrigin(target.toExternalForm())) throw new IOException("Foreign media origin");
        byte[] data = target.toExternalForm().getBytes(StandardCharsets.UTF_8);
        // The 8192-byte limit matches resolveLocalRoute, which accepts at most 6 + 2 * 8192 route
        // characters.
        if (data.length > 8192) throw new IOException("HLS URI exceeds limit");
        StringBuilder encoded = new StringBuilder(streamPrefix);
        encoded.append("asset/");
        for (byte item : data) {
            int value = item & 0xFF;
            // Each byte becomes two lowercase hex digits, so ':' (0x3A) gives "3a" and the encoded
            // length is twice the byte count.
            encoded.append(HEX_DIGITS[value >>> 4]).append(HEX_DIGITS[value & 0x0F]);
        }
        return encoded.toString();
    }

    public static byte[] rewriteManifest(URL base, byte[] data, String streamPrefix) throws IOException {
        // Input is capped at 2 MiB before decoding, and output is capped separately at 16 MiB
        // because rewriting lengthens each URI.
        if (data.length > 2 * 1024 * 1024) throw new IOException("HLS manifest exceeds limit");
        BufferedReader reader = new BufferedReader(new StringReader(new String(data, StandardCharsets.UTF_8)));
        try {
            // The first line must be exactly #EXTM3U, so a byte order mark fails here even though
            // hasM3u8Signature accepts one.
            if (!"#EXTM3U".equals(reader.readLine())) throw new IOException("Invalid HLS manifest");
            StringBuilder output = new StringBuilder("#EXTM3U\n");
            for (String raw = reader.readLine(); raw != null; raw = reader.readLine()) {
                String line = raw.trim();
                if (line.isEmpty()) continue;
                else if (!line.startsWith("#")) output.append(toProxyUri(base, line, streamPrefix));
                else if (line.startsWith("#EXT-X-")) {
                    // Tags that pull in external metadata are rejected.
                    if (line.startsWith("#EXT-X-DEFINE:") || line.startsWith("#EXT-X-CONTENT-STEERING:") || line.startsWith("#EXT-X-SESSION-DATA:")) throw new IOException("Unsupported external HLS metadata");
                    Matcher matcher = URI_ATTRIBUTE_PATTERN.matcher(line);
                    StringBuffer rewritten = new StringBuffer();
                    int lastEnd = 0;
                    while (matcher.find()) {
                        // Text between the previous match and this one must not hold a bare URI=
                        // prefix, such as an unquoted URI=a.ts before a quoted URI.
                        if (URI_PREFIX_PATTERN.matcher(line.substring(lastEnd, matcher.start())).find()) throw new IOException("Malformed HLS URI attribute");
                        String replacement = matcher.group(1) + "\"" + toProxyUri(base, matcher.group(2), streamPrefix) + "\"";
                        matcher.appendReplacement(rewritten, Matcher.quoteReplacement(replacement));
                        lastEnd = matcher.end();
                    }
                    // A real attribute is `NAME="URI"`, so any other URI-like text is malformed.
                    if (URI_PREFIX_PATTERN.matcher(line.substring(lastEnd)).find()) throw new IOException("Malformed HLS URI attribute");
                    matcher.appendTail(rewritten);
                    output.append(rewritten);
                } else if (line.startsWith("#EXTINF:")) output.append(line);
                else continue;
                // Only lines that were emitted get here; other comments and tags are dropped by
                // the continue above.
                output.append('\n');
                if (output.length() > 16 * 1024 * 1024) throw new IOException("Expanded HLS manifest exceeds limit");
            }
            return output.toString().getBytes(StandardCharsets.UTF_8);
        } finally {
            reader.close();
        }
    }

    public static URL resolveLocalRoute(URL stream, String route) throws IOException {
        if (route.equals("stream")) return stream;
        // A route is either the literal stream, meaning the original URL, or asset/ followed by at
        // most 16384 hex characters.
        if (!route.startsWith("asset/") || route.length() > 6 + 8192 * 2) throw new IOException("Unknown local media route");
        String hex = route.substring("asset/".length());
        if (hex.isEmpty() || hex.length() % 2 != 0) throw new IOException("Invalid local media route");
        byte[] data = new byte[hex.length() / 2];
        for (int index = 0; index < data.length; index++) {
            int high = Character.digit(hex.charAt(index * 2), 16);
            int low = Character.digit(hex.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) throw new IOException("Invalid local media route");
            data[index] = (byte) ((high << 4) | low);
        }
        URL media = new URL(new String(data, StandardCharsets.UTF_8));
        // The origin check runs again because a route from any caller can decode to any URL.
        if (!DisparoSecurity.isAllowedOrigin(media.toExternalForm())) throw new IOException("Foreign media origin");
        return media;
    }

}
