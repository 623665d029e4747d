/*
 * Fetches and validates the update manifest, and forwards results to the page bridge. evaluate
 * opens the connection and checks the response. It then reads at most 64 KiB of body, parses the
 * JSON into an UpdateInfo, and rejects it unless the package name, certificate digest, APK URL,
 * size and SHA-256 format all pass. Any error is rethrown unchecked. onResult passes its string to
 * the bridge as a receiveUpdateInfo28 event.
 */
package net.ralbezo.live;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdateManifestFetcher implements ValueResolver, ResultCallback {
	public final Object target;

	public UpdateManifestFetcher(Object target) {
		this.target = target;
	}

	@Override
	public final void onResult(String arg) {
		((MainActivity.CinavoBridge) target).postEvent("receiveUpdateInfo28", arg);
	}

	@Override
	public final Object evaluate(String url) {
		try {
			HttpURLConnection connection = UpdateManager.openConnection(url);
			try {
				UpdateManager.checkResponse(connection, "manifest");
				InputStream in = connection.getInputStream();
				byte[] response;
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						// The cap is checked before each write. A body of exactly 65536 bytes
						// passes, and one more byte fails.
						if (out.size() + n > 65536) {
							throw new Exception("reponse trop grande");
						}
						out.write(buf, 0, n);
					}
					response = out.toByteArray();
				} finally {
					in.close();
				}
				JSONObject j = new JSONObject(new String(response, "UTF-8"));
				UpdateInfo mf = new UpdateInfo();
				mf.versionCode = j.getInt("version_code");
				mf.versionName = j.getString("version_name");
				mf.apkUrl = j.getString("url");
				// Resume and space checks compare the APK length to the manifest's size field.
				mf.size = j.getLong("size");
				// Lowercased so that uppercase hex still passes the lowercase-only pattern check
				// below.
				mf.sha256 = j.getString("sha256").toLowerCase(Locale.US);
				mf.notes = j.optString("notes", "Disparo update");
				if (!UpdateManager.PACKAGE_NAME.equals(j.getString("package_name"))) {
					throw new Exception("package manifeste");
				}
				// The certificate digest in the manifest must equal this fixed value, compared
				// after lowercasing.
				if (!"85fc03217230a39c9cf7ddd87987263216ec00f4c587e332460c7a1d50fa7808"
						.equals(j.getString("certificate_sha256").toLowerCase(Locale.US))) {
					throw new Exception("certificat manifeste");
				}
				if (!DisparoSecurity.isApkUrl(new URL(mf.apkUrl), "/live/releases")) {
					throw new Exception("url refusee");
				}
				// Size must be 1 byte to 250 MiB, and the digest must be exactly 64 lowercase hex
				// characters.
				if (mf.size <= 0 || mf.size > 250L * 1024L * 1024L || !mf.sha256.matches("[0-9a-f]{64}")) {
					throw new Exception("metadonnees invalides");
				}
				return mf;
			} finally {
				// Disconnect runs on every path, including validation failures after the body has
				// been read.
				connection.disconnect();
			}
		} catch (Throwable e) {
			// Checked exceptions leave evaluate, which declares none, through the generic rethrow
			// below.
			throw rethrowUnchecked(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call, so the cast is unchecked and the original
		// exception object is thrown as is.
		throw (T) thrown;
	}
}
