/*
 * Static factory that returns a CompositeTrustManager built from the primary and platform trust
 * managers, in that order.
 */
package net.ralbezo.live;

import android.annotation.TargetApi;

import javax.net.ssl.X509TrustManager;

/** Combines two trust managers into one. */
@TargetApi(24)
final class Api24TlsHelper {
    public Api24TlsHelper() {}

    public static X509TrustManager wrap(
        X509TrustManager primary, X509TrustManager platform) {
        return new CompositeTrustManager(primary, platform);
    }

}
