/*
 * Downloads an update archive into the target file and checks it against the expected size and
 * SHA-256 held in meta, posting progress to the UI thread through manager as it goes. evaluate
 * opens the connection through UpdateManager, requires a matching Content-Length, then streams the
 * body into the file while hashing it. Overruns, short transfers and hash mismatches are all
 * rejected. On any failure the target file is deleted and the exception rethrown; on success it
 * returns Boolean.TRUE.
 */
package net.ralbezo.live;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

public final class ApkDownloader implements ValueResolver {
    public final UpdateManager manager;
    public final UpdateInfo meta;
    public final File target;

    public ApkDownloader(UpdateManager manager, UpdateInfo meta, File target) {
        this.manager = manager;
        this.meta = meta;
        this.target = target;
    }

    // Télécharge l'archive, vérifie taille et empreinte SHA-256 ; supprime le fichier partiel en cas d'échec.
    @Override
    public final Object evaluate(String url) throws Exception {
        UpdateInfo m = meta;
        File out = target;
        try {
            HttpURLConnection c = UpdateManager.openConnection(url);
            try {
                UpdateManager.checkResponse(c, "apk");
                String cl = c.getHeaderField("Content-Length");
                long declared = -1L;
                if (cl != null) {
                    try { declared = Long.parseLong(cl.trim()); } catch (Exception ignored) {}
                }
                // A missing or unparsable header leaves declared at -1, so the download is refused
                // before any byte is written unless the expected size is exactly -1.
                if (declared != m.size) throw new Exception("taille http");
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                long received;
                try (InputStream in = new BufferedInputStream(c.getInputStream());
                     FileOutputStream o = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    received = 0L;
                    int lastPercent = -1;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        received += n;
                        // Checked before writing, so the file never holds more than the expected
                        // size or 262144000 bytes (250 MiB), whichever is lower.
                        if (received > m.size || received > 262144000L) throw new Exception("taille depassee");
                        o.write(buf, 0, n);
                        sha.update(buf, 0, n);
                        // Example: 512000 of 1024000 bytes gives 500 permille and 50 percent.
                        int permille = (int) Math.min(1000L, received * 1000L / m.size);
                        int percent = (int) (100L * received / m.size);
                        // Progress is posted only when the whole percent changes or the last byte
                        // arrives, not once per buffer.
                        if (percent != lastPercent || received == m.size) {
                            manager.runOnUiThread(new DownloadProgress(manager, permille, percent));
                            lastPercent = percent;
                        }
                    }
                    // Flushes the file to storage before the size and hash checks decide whether
                    // it is kept.
                    o.getFD().sync();
                }
                if (received != m.size) throw new EOFException("Incomplete archive transfer");
                if (!UpdateManager.toHex(sha.digest()).equals(m.sha256)) throw new Exception("empreinte");
            } finally {
                c.disconnect();
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            // If the partial file cannot be removed, this exception replaces the original one.
            if (out.exists() && !out.delete()) throw new Exception("Cannot remove partial archive");
            throw e;
        }
    }
}
