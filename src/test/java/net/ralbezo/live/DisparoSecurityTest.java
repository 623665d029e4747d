/*
 * Checks the static URL, token and account rules of DisparoSecurity, and CompositeTrustManager, on
 * the plain JVM without Robolectric. Each test puts accepted and refused inputs side by side. The
 * refused lists record the edge cases each rule has to keep: scheme, port, user info, trailing
 * slash, query, fragment, dot segments, percent escapes, and hosts that only begin with an allowed
 * name.
 */
package net.ralbezo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class DisparoSecurityTest {
    /**
     * Uses letters, digits, the characters . _ ~ + / - and a trailing ==; tokenAndBearerRules
     * builds its refused variants from it.
     */
    private static final String TOKEN = "abcDEF0123456789._~+/-xyz==";

    @Test
    public void originChecksAcceptOwnHostsOnly() throws Exception {
        // Host matching ignores case, and an explicit 443 on https matches an origin written
        // without a port.
        assertTrue(DisparoSecurity.isSameOrigin(new URL("https://GAMMA.example:443/x"), "https://gamma.example"));
        // A different scheme, a non-default port and user info each break the match; null is
        // refused rather than thrown on.
        assertFalse(DisparoSecurity.isSameOrigin(new URL("http://gamma.example/x"), "https://gamma.example"));
        assertFalse(DisparoSecurity.isSameOrigin(new URL("https://gamma.example:8443/x"), "https://gamma.example"));
        assertFalse(DisparoSecurity.isSameOrigin(new URL("https://u@gamma.example/x"), "https://gamma.example"));
        assertFalse(DisparoSecurity.isSameOrigin(null, "https://gamma.example"));
        assertTrue(DisparoSecurity.isMirrorUrl(new URL("https://beta.example/live/update.json")));
        // A host that merely begins with an allowed host's name followed by more labels is not a
        // mirror.
        assertFalse(DisparoSecurity.isMirrorUrl(new URL("https://alpha.example.evil.test/")));
        assertTrue(DisparoSecurity.isBaseUrl("https://portal.example") && DisparoSecurity.isBaseUrl("https://gamma.example"));
        // Only the exact scheme and host pass; a trailing slash, an explicit port, a query, plain
        // http, an unknown host, null and an unparsable string all fail.
        for (String bad : new String[] {"https://portal.example/", "https://portal.example:443", "https://portal.example?a", "http://portal.example", "https://evil.example", null, "::"})
            assertFalse(bad, DisparoSecurity.isBaseUrl(bad));
        // An empty value is allowed; otherwise the value must be a known base followed by exactly
        // the given path.
        assertTrue(DisparoSecurity.isEmptyOrBaseUrl("", "/activate"));
        assertTrue(DisparoSecurity.isEmptyOrBaseUrl("https://gamma.example/device-activation", "/device-activation"));
        assertFalse(DisparoSecurity.isEmptyOrBaseUrl("https://evil.example/activate", "/activate"));
        assertTrue(DisparoSecurity.isLocalUrl("https://app.example/") && DisparoSecurity.isLocalUrl("https://app.example/a/b.png"));
        // A longer host that only begins with app.example is refused, and so is a file: URL.
        assertFalse(DisparoSecurity.isLocalUrl("https://app.example.evil.test/") || DisparoSecurity.isLocalUrl("file:///index.html"));
        // A channel logo URL must use the exact path followed by a query; an extra segment or a
        // foreign host fails.
        assertTrue(DisparoSecurity.isChannelLogoUrl("https://portal.example/channel-logo?library=fr&id=12"));
        assertFalse(DisparoSecurity.isChannelLogoUrl("https://portal.example/channel-logo/x") || DisparoSecurity.isChannelLogoUrl("https://evil.example/channel-logo"));
        // The bare origin is accepted with or without one trailing slash, but not with a path, a
        // query, or the host delta.example.
        assertTrue(DisparoSecurity.isCustomDomainUrl("https://portal.example") && DisparoSecurity.isCustomDomainUrl("https://portal.example/"));
        assertFalse(DisparoSecurity.isCustomDomainUrl("https://portal.example/x") || DisparoSecurity.isCustomDomainUrl("https://portal.example/?a") || DisparoSecurity.isCustomDomainUrl("https://delta.example/"));
    }

    @Test
    public void mediaUrlsNeededForPlaybackPassAndForeignOnesFail() {
        // gamma.example passes as an API URL, while portal.example's /live path does not.
        assertTrue(DisparoSecurity.isApiUrl("https://gamma.example/media/m12/stream.m3u8"));
        assertFalse(DisparoSecurity.isApiUrl("https://gamma.example.evil.test/") || DisparoSecurity.isApiUrl("https://portal.example/live/l1"));
        // The two-argument form also ties the last path segment, with or without an extension, to
        // the id, so m13 fails for m12.
        assertTrue(DisparoSecurity.isMediaUrl("https://portal.example/media/m12", "m12"));
        assertTrue(DisparoSecurity.isMediaUrl("https://portal.example/movie/dp1/pw/e7.mp4", "e7"));
        assertFalse(DisparoSecurity.isMediaUrl("https://portal.example/media/m13", "m12") || DisparoSecurity.isMediaUrl("https://evil.example/media/m12", "m12"));
        // Every URL that playback needs must pass both the one-argument media rule and the origin
        // allow-list.
        for (String ok : new String[] {"https://gamma.example/media/m12", "https://portal.example/live/l3?library=fr", "https://portal.example/live/dp0123456789ab/0123456789abcdef0123/3.m3u8"})
            assertTrue(ok, DisparoSecurity.isMediaUrl(ok) && DisparoSecurity.isAllowedOrigin(ok));
        // Plain http, a bare origin with no path and null all fail.
        for (String bad : new String[] {"https://evil.example/live/l3", "http://gamma.example/media/m1", "https://gamma.example", null})
            assertFalse(String.valueOf(bad), DisparoSecurity.isMediaUrl(bad));
        // User info placed before the @ must not let the real host, evil.example, pass as
        // gamma.example.
        assertFalse(DisparoSecurity.isAllowedOrigin("https://gamma.example@evil.example/seg.ts"));
    }

    @Test
    public void apkUrlsFollowThePathRule() throws Exception {
        // The file must sit directly in the given directory; numeric names such as 42 and 7 pass.
        assertTrue(DisparoSecurity.isApkUrl(new URL("https://alpha.example/live/releases/42.apk"), "/live/releases"));
        assertTrue(DisparoSecurity.isApkUrl(new URL("https://beta.example/cinema/releases/7.apk"), "/cinema/releases"));
        // A query, a fragment, a dot segment, a percent escape, a letter name, another host and a
        // different directory each fail.
        for (String bad : new String[] {"https://alpha.example/live/releases/42.apk?x=1", "https://alpha.example/live/releases/42.apk#f",
                "https://alpha.example/live/releases/../42.apk", "https://alpha.example/live/releases/%34.apk",
                "https://alpha.example/live/releases/x.apk", "https://gamma.example/live/releases/42.apk", "https://alpha.example/cinema/releases/42.apk"})
            assertFalse(bad, DisparoSecurity.isApkUrl(new URL(bad), "/live/releases"));
    }

    @Test
    public void tokenAndBearerRules() {
        assertTrue(DisparoSecurity.isValidToken(TOKEN));
        // Refused: null, empty, too short, an embedded space, CR LF followed by a header line, a
        // leading = and 1025 characters built by replacing the NULs of a char array with a.
        for (String bad : new String[] {null, "", "short", TOKEN + " x", TOKEN + "\r\nX: y", "=" + TOKEN, new String(new char[1025]).replace('\0', 'a')})
            assertFalse(String.valueOf(bad), DisparoSecurity.isValidToken(bad));
        assertTrue(DisparoSecurity.isBearerToken("Bearer " + TOKEN));
        // The prefix must be exactly "Bearer " with a capital B, followed by a valid token; null,
        // the bare token, a lower-case prefix and the prefix alone fail.
        assertFalse(DisparoSecurity.isBearerToken(null) || DisparoSecurity.isBearerToken(TOKEN) || DisparoSecurity.isBearerToken("bearer " + TOKEN) || DisparoSecurity.isBearerToken("Bearer "));
    }

    @Test
    public void accountStatus() {
        // A true first flag gives active; a false last flag gives unlinked. In the cases with the
        // last flag true, a non-zero fourth argument gives expired and zero gives inactive,
        // whether the second argument is equal to, below or above the third.
        assertEquals("active", DisparoSecurity.accountStatus(true, 0, 100, 0, false));
        assertEquals("unlinked", DisparoSecurity.accountStatus(false, 50, 100, 0, false));
        assertEquals("expired", DisparoSecurity.accountStatus(false, 100, 100, 999, true));
        assertEquals("expired", DisparoSecurity.accountStatus(false, 0, 100, 50, true));
        assertEquals("inactive", DisparoSecurity.accountStatus(false, 200, 100, 0, true));
        assertEquals("inactive", DisparoSecurity.accountStatus(false, 0, 100, 0, true));
    }

    @Test
    public void trustManagerWithoutADelegateRefusesEveryChain() {
        X509Certificate[] chain = new X509Certificate[0];
        // Built with two null delegates and given an empty chain, every server and client check,
        // with and without a socket, must throw rather than return.
        CompositeTrustManager none = new CompositeTrustManager(null, null);
        assertThrows(CertificateException.class, () -> none.checkServerTrusted(chain, "RSA"));
        // The cast to Socket selects the overload that takes a socket.
        assertThrows(CertificateException.class, () -> none.checkServerTrusted(chain, "RSA", (Socket) null));
        assertThrows(CertificateException.class, () -> none.checkClientTrusted(chain, "RSA"));
        assertThrows(CertificateException.class, () -> none.checkClientTrusted(chain, "RSA", (Socket) null));
    }
}
