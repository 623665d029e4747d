/*
 * Combines two X509 trust managers into one for TLS. A server chain is accepted if the primary
 * manager accepts it, or, when the primary rejects it, if the fallback accepts it. Client chains
 * are checked only by the primary. The socket and engine overloads call the matching overloads
 * when a delegate is an X509ExtendedTrustManager, and otherwise call the plain two-argument
 * checks. Either delegate may be null, and the issuer list merges both; a chain that no delegate
 * can check is refused.
 */
package net.ralbezo.live;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public final class CompositeTrustManager extends X509ExtendedTrustManager {
    public final X509TrustManager primaryTrust;
    public final X509TrustManager fallbackTrust;
    /**
     * Only the primary checks client chains; the fallback is never consulted here, and with a null
     * primary every client chain is refused.
     */
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        X509TrustManager p = primaryTrust;
        if (p == null) throw new CertificateException("no client trust manager");
        p.checkClientTrusted(chain, authType);
    }
    /**
     * When both managers reject the chain, the primary's exception is rethrown and the fallback's
     * is discarded, so the error reports the primary's reason. With a null primary, only the
     * fallback decides, and with neither the chain is refused.
     */
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        X509TrustManager p = primaryTrust;
        X509TrustManager f = fallbackTrust;
        if (p != null) {
            try {
                p.checkServerTrusted(chain, authType);
            } catch (CertificateException pe) {
                if (f != null) {
                    try {
                        f.checkServerTrusted(chain, authType);
                        return;
                    } catch (CertificateException fe) {
                    }
                }
                throw pe;
            }
        } else if (f != null) {
            f.checkServerTrusted(chain, authType);
        } else {
            throw new CertificateException("no server trust manager");
        }
    }
    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        X509TrustManager p = primaryTrust;
        X509TrustManager f = fallbackTrust;
        // A null delegate counts as having no issuers. The result lists the primary's issuers,
        // then the fallback's, with duplicates kept; for example, 3 and 2 issuers give an array of
        // 5.
        X509Certificate[] i1 = (p != null) ? p.getAcceptedIssuers() : new X509Certificate[0];
        X509Certificate[] i2 = (f != null) ? f.getAcceptedIssuers() : new X509Certificate[0];
        X509Certificate[] merged = new X509Certificate[i1.length + i2.length];
        System.arraycopy(i1, 0, merged, 0, i1.length);
        System.arraycopy(i2, 0, merged, i1.length, i2.length);
        return merged;
    }
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // Uses the socket-aware check when the primary supports it, so checks that depend on the
        // connection can apply.
        if (primaryTrust instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) primaryTrust).checkClientTrusted(chain, authType, socket);
        } else if (primaryTrust != null) {
            primaryTrust.checkClientTrusted(chain, authType);
        } else {
            throw new CertificateException("no client trust manager");
        }
    }
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // Each primary branch returns on success, so only a null primary reaches the code after
        // the try block.
        try {
            if (primaryTrust instanceof X509ExtendedTrustManager) {
                ((X509ExtendedTrustManager) primaryTrust).checkServerTrusted(chain, authType, socket);
                return;
            } else if (primaryTrust != null) {
                primaryTrust.checkServerTrusted(chain, authType);
                return;
            }
        } catch (CertificateException pe) {
            if (fallbackTrust != null) {
                try {
                    if (fallbackTrust instanceof X509ExtendedTrustManager) {
                        ((X509ExtendedTrustManager) fallbackTrust).checkServerTrusted(chain, authType, socket);
                    } else {
                        fallbackTrust.checkServerTrusted(chain, authType);
                    }
                    return;
                } catch (CertificateException fe) {
                }
            }
            // The fallback's own exception is discarded, so the caller sees why the primary
            // rejected the chain.
            throw pe;
        }
        // Reached only when the primary is null; the fallback alone then decides, and without one
        // the chain is refused.
        if (fallbackTrust instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) fallbackTrust).checkServerTrusted(chain, authType, socket);
        } else if (fallbackTrust != null) {
            fallbackTrust.checkServerTrusted(chain, authType);
        } else {
            throw new CertificateException("no server trust manager");
        }
    }
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        if (primaryTrust instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) primaryTrust).checkClientTrusted(chain, authType, engine);
        } else if (primaryTrust != null) {
            primaryTrust.checkClientTrusted(chain, authType);
        } else {
            throw new CertificateException("no client trust manager");
        }
    }
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        // Same order as the socket overload: the primary first, and the fallback only after a
        // primary rejection or when there is no primary.
        try {
            if (primaryTrust instanceof X509ExtendedTrustManager) {
                ((X509ExtendedTrustManager) primaryTrust).checkServerTrusted(chain, authType, engine);
                return;
            } else if (primaryTrust != null) {
                primaryTrust.checkServerTrusted(chain, authType);
                return;
            }
        } catch (CertificateException pe) {
            if (fallbackTrust != null) {
                try {
                    if (fallbackTrust instanceof X509ExtendedTrustManager) {
                        ((X509ExtendedTrustManager) fallbackTrust).checkServerTrusted(chain, authType, engine);
                    } else {
                        fallbackTrust.checkServerTrusted(chain, authType);
                    }
                    return;
                } catch (CertificateException fe) {
                }
            }
            throw pe;
        }
        if (fallbackTrust instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) fallbackTrust).checkServerTrusted(chain, authType, engine);
        } else if (fallbackTrust != null) {
            fallbackTrust.checkServerTrusted(chain, authType);
        } else {
            throw new CertificateException("no server trust manager");
        }
    }
    /**
     * Either argument may be null; every method checks for null before each use.
     */
    public CompositeTrustManager(X509TrustManager primary, X509TrustManager fallback) {
        this.primaryTrust = primary;
        this.fallbackTrust = fallback;
    }
}
