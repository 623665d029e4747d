/*
 * Sends HTTP requests only after checkOrigin has vetted the URL and disabled redirects, and
 * fetchJson, postForm, downloadFile and measureSpeed each call it before any request goes out.
 * fetchJson and postForm return the body text and throw on any non-2xx status. downloadFile writes
 * a catalog through a .part file with ETag revalidation, and downloadSynchronized serializes it
 * per output path through the shared locks map. measureSpeed times a ping, four catalog downloads
 * and one JSON fetch, and reports them as a JSON string. readText is the body reader they share.
 */
package net.ralbezo.live;

import android.os.SystemClock;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

// Accès réseau vers les origines autorisées : JSON, formulaires, téléchargement de catalogue et test de débit.
public abstract class ConnectionConfigurator {
    // Verrous par chemin de fichier cible
    public static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    /**
     * Throws before any request is sent unless the URL belongs to the base origin, the API origin or
     * to a mirror. Redirects are turned off, so a 3xx comes back as its own status and cannot move
     * the request to another host.
     */
    public static void checkOrigin(HttpURLConnection c) {
        URL u = c.getURL();
        if (!DisparoSecurity.isSameOrigin(u, "https://portal.example")
                && !DisparoSecurity.isSameOrigin(u, "https://gamma.example")
                && !DisparoSecurity.isMirrorUrl(u))
            throw new SecurityException("Disparo origin unavailable");
        c.setInstanceFollowRedirects(false);
    }

    // GET JSON ; renseigne la date serveur (secondes) si nowHolder est fourni
    public static String fetchJson(String url, String bearer, long[] nowHolder) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        checkOrigin(c);
        try {
            c.setRequestMethod("GET");
            c.setConnectTimeout(12000);c.setReadTimeout(35000);
            c.setRequestProperty("Accept","application/json");
            c.setRequestProperty("Accept-Encoding","gzip");
            if (bearer != null && bearer.length() > 0) c.setRequestProperty("Authorization", "Bearer " + bearer);
            int code = c.getResponseCode();
            // getDate gives 0 when the response has no Date header, so the holder then receives 0.
            if (nowHolder != null) nowHolder[0] = c.getDate() / 1000L;
            boolean gz = "gzip".equalsIgnoreCase(c.getContentEncoding());
            // The error stream can be null, in which case no gzip wrapper is added and readText
            // yields an empty string.
            InputStream s = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (s != null && gz) s = new GZIPInputStream(s, 32768);
            String txt = readText(s);
            // The body is read before the status is checked, but on failure only the status code
            // reaches the caller.
            if (code < 200 || code >= 300) throw new Exception("http " + code);
            return txt;
        } finally { c.disconnect(); }
    }

    public static boolean downloadSynchronized(String url, String bearer, File out) throws Exception {
        String key = out.getPath(); Object lock = locks.get(key);
        // If two threads both miss, putIfAbsent lets one object win and both use it. Entries are
        // never removed here, so the map keeps one lock per distinct path.
        if (lock == null) { Object newLock = new Object(); lock = locks.putIfAbsent(key, newLock); if (lock == null) lock = newLock; }
        // Calls for different paths run in parallel; calls for the same path wait for each other.
        synchronized (lock) { return downloadFile(url, bearer, out); }
    }

    // Téléchargement conditionnel (ETag) via un fichier .part renommé ; false si non modifié (304)
    public static boolean downloadFile(String url, String bearer, File out) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        checkOrigin(c);
        File part = new File(out.getPath() + ".part");
        File etagFile = new File(out.getPath() + ".etag");
        SystemClock.elapsedRealtime();
        try {
            c.setRequestMethod("GET"); c.setConnectTimeout(15000); c.setReadTimeout(120000);
            c.setRequestProperty("Accept","application/json");
            c.setRequestProperty("Accept-Encoding","gzip");
            // The stored ETag is sent only when the catalog itself still exists and the tag file
            // holds 1 to 4095 bytes. A failed read just drops the header and makes the request
            // unconditional.
            if (out.isFile() && etagFile.isFile() && etagFile.length() > 0 && etagFile.length() < 4096) {
                try (FileInputStream fi = new FileInputStream(etagFile)) { c.setRequestProperty("If-None-Match", readText(fi).trim()); } catch (Exception ignored) {}
            }
            if (bearer != null && !bearer.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + bearer);
            int code = c.getResponseCode();
            // A 304 when the catalog file is missing falls through and throws below, because 304
            // is not a 2xx status.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && out.isFile()) {
                SystemClock.elapsedRealtime();
                return false;
            }
            if (code < 200 || code >= 300) throw new Exception("http " + code);
            InputStream in = c.getInputStream();
            boolean gz = "gzip".equalsIgnoreCase(c.getContentEncoding());
            if (gz) in = new GZIPInputStream(in, 65536);
            try (InputStream src = in;
                 FileOutputStream o = new FileOutputStream(part)) {
                byte[] b = new byte[65536]; int n;
                // Data goes only into the .part file, so a failed transfer never overwrites the
                // current catalog.
                while ((n = src.read(b)) != -1) { o.write(b, 0, n); }
            }
            // Os.rename replaces the old file in one step. The fallback deletes the old file
            // first, which leaves a moment with no catalog at all.
            try { Os.rename(part.getPath(), out.getPath()); }
            catch (Throwable ignored) {
                if (out.exists()) out.delete();
                if (!part.renameTo(out)) throw new IOException("catalog rename failed");
            }
            String etag = c.getHeaderField("ETag");
            // The ETag is saved only after the rename succeeds. When the response carries none,
            // the old tag is removed so the next request is unconditional.
            if (etag != null) { try (FileOutputStream fo = new FileOutputStream(etagFile)) { fo.write(etag.getBytes("UTF-8")); } catch (Exception ignored) {} }
            else if (etagFile.exists()) etagFile.delete();
            String contentLength = c.getHeaderField("Content-Length");
            if (contentLength != null) { try { Long.parseLong(contentLength.trim()); } catch (Exception ignored) {} }
            c.getContentEncoding();
            SystemClock.elapsedRealtime();
            return true;
        } finally {
            // After a successful rename the .part file is already gone; this removes it only after
            // a failure.
            if (part.exists()) part.delete();
            c.disconnect();
        }
    }

    // POST x-www-form-urlencoded, réponse JSON
    public static String postForm(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        checkOrigin(c);
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000); c.setReadTimeout(45000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Accept", "application/json");
            OutputStream os = c.getOutputStream();
            // A null body sends an empty POST.
            os.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
            os.close();
            int code = c.getResponseCode();
            String txt = readText(code >= 400 ? c.getErrorStream() : c.getInputStream());
            if (code < 200 || code >= 300) throw new Exception("http " + code);
            return txt;
        } finally { c.disconnect(); }
    }

    public static String readText(InputStream s) throws IOException {
        // A null stream, such as a missing error stream, yields an empty string instead of
        // throwing.
        if (s == null) return "";
        try (InputStream in = s) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] k = new byte[16384]; int n;
            while ((n = in.read(k)) != -1) b.write(k, 0, n);
            // Decoding the whole buffer at the end keeps multi-byte UTF-8 characters intact when
            // they are split across reads.
            return b.toString("UTF-8");
        }
    }

    public static String measureSpeed(String base, String bearer) {
        try {
            // 1) Ping — latence application (GET /app-state)
            long pingStart = SystemClock.elapsedRealtime();
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/app-state").openConnection();
            checkOrigin(c);
            try {
                c.setRequestMethod("GET"); c.setConnectTimeout(8000); c.setReadTimeout(12000);
                if (bearer != null && !bearer.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + bearer);
                // The status is not checked here, but getInputStream throws for error statuses,
                // and that ends in the ok=false result.
                c.getResponseCode();
                readText(c.getInputStream()); // vide le corps
            } finally { c.disconnect(); }
            // The 1 ms floor keeps the reported ping positive even for an instant response.
            long pingMs = Math.max(1, SystemClock.elapsedRealtime() - pingStart);

            // 2) Débit — téléchargement des catalogues des 4 bibliothèques
            long downloadedBytes = 0, downloadStart = SystemClock.elapsedRealtime();
            for (String lib : new String[]{"es", "fr", "en", "ar"}) {
                HttpURLConnection sc = (HttpURLConnection) new URL(base + "/channels?library=" + lib + "&presentation=disparo").openConnection();
                checkOrigin(sc);
                try {
                    sc.setRequestMethod("GET"); sc.setConnectTimeout(8000); sc.setReadTimeout(15000);
                    sc.setRequestProperty("Accept-Encoding", "identity"); // corps non compressé
                    if (bearer != null && !bearer.isEmpty()) sc.setRequestProperty("Authorization", "Bearer " + bearer);
                    // An error status stops the remaining libraries, but bytes already counted
                    // still go into the rate.
                    if (sc.getResponseCode() >= 400) break;
                    InputStream in = sc.getInputStream();
                    byte[] k = new byte[32768]; int n;
                    while ((n = in.read(k)) != -1) downloadedBytes += n;
                    in.close();
                } finally { sc.disconnect(); }
            }
            // Example: 5,000,000 bytes in 2000 ms gives 40 megabits over 2 seconds, which is 20
            // Mbps and grades as Full HD 1080p Ready.
            double mbps = (downloadedBytes * 8.0 / 1_000_000.0) / (Math.max(1, (SystemClock.elapsedRealtime() - downloadStart)) / 1000.0);

            // 3) Guide TV — temps de synchronisation (téléchargement)
            long syncStart = SystemClock.elapsedRealtime();
            // fetchJson throws on a non-2xx status, so a failed sync turns the whole result into
            // ok=false.
            fetchJson(base + "/channels?library=es&presentation=disparo", bearer, null);
            long syncMs = Math.max(1, (SystemClock.elapsedRealtime() - syncStart));

            String grade = mbps >= 25 ? "4K UHD & Fast-Zap Ready"
                    : mbps >= 10 ? "Full HD 1080p Ready"
                    : mbps >= 4  ? "HD 720p Ready" : "Low Bandwidth (SD Recommended)";
            // mbps is rounded to one decimal place, for example 12.34 becomes 12.3.
            return new JSONObject()
                    .put("ok", true)
                    .put("ping_ms", pingMs)
                    .put("mbps", Math.round(mbps * 10.0) / 10.0)
                    .put("sync_ms", syncMs)
                    .put("grade", grade)
                    .toString();
        } catch (Exception e) {
            // Only the exception class name is reported. The fixed literal is used if building the
            // JSON itself fails.
            try { return new JSONObject().put("ok", false).put("error", e.getClass().getSimpleName()).toString(); } catch (Exception i) { return "{\"ok\":false}"; }
        }
    }

}
