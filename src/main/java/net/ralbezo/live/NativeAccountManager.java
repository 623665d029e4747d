/*
 * Keeps one activated account profile per bearer token and turns live URLs into stream URLs.
 * Activation first reuses the in-memory account, then an encrypted cached record bound to the
 * token's SHA-256. Only if both fail does it fetch a profile over HTTP, validate it and store it
 * through an atomic file write. resolveStreamUrl activates first, then looks up a route by library
 * and path segment, refetching once if the route is missing. The volatile fields are shared state,
 * and closed makes activation and fetches fail.
 */
package net.ralbezo.live;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.relay.Endpoints;

public final class NativeAccountManager {
  public static final String profileUrl = Endpoints.urls[13];
  /**
   * Non-null only together with the authorization it was obtained for; every method here sets or
   * clears the two as a pair.
   */
  public volatile JSONObject account;
  public volatile String authorization;
  /**
   * Once true, ensureActivated throws and fetchProfile drops any response it receives.
   */
  public volatile boolean closed;

  public static String sha256Hex(final String value) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
    StringBuilder result = new StringBuilder();
    // & 255 maps signed bytes to 0..255, so -1 formats as "ff"; the result is always 64 lowercase
    // hex characters.
    for (byte item : digest) result.append(String.format(Locale.ROOT, "%02x", item & 255));
    return result.toString();
  }

  /**
   * e.g. "/live/l12" matches; extra segments, a null path or a parse error give false.
   */
  public static boolean isLivePath(final String url) { if (url == null) return false; try { return Uri.parse(url).getPath().matches("/live/l[0-9]+"); } catch (Exception error) { return false; } }
  public static boolean isMediaPath(final String url) { if (url == null) return false; try { return Uri.parse(url).getPath().matches("/media/[me][0-9]+"); } catch (Exception error) { return false; } }

  /**
   * Null fails. Beyond format 1 and transport "native-xc", every server value must pass
   * isCustomDomainUrl, the username must be "dp" plus 12 lowercase hex digits, and the password
   * must be 20 hex digits.
   */
  public static boolean isValidProfile(final JSONObject profile) {
    if (profile == null || profile.optInt("format") != 1 || !"native-xc".equals(profile.optString("transport"))) return false;
    JSONObject servers = profile.optJSONObject("servers");
    if (servers == null || servers.length() == 0) return false;
    for (Iterator<String> keys = servers.keys(); keys.hasNext(); ) if (!DisparoSecurity.isCustomDomainUrl(servers.optString(keys.next()))) return false;
    return profile.optString("username").matches("dp[a-f0-9]{12}")
      && profile.optString("password").matches("[a-f0-9]{20}")
      && profile.optJSONObject("servers") != null && profile.optJSONObject("routes") != null;
  }

  public synchronized void clear(final Context context) {
    account = null;
    authorization = null;
    EncryptedConfigStore.deleteNativeAccount(context);
  }

  public synchronized void ensureActivated(final MainActivity activity, final HashMap<String, String> activationHeaders) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    if (closed) throw new IOException("Native player closed");
    String bearer = activationHeaders.get("Authorization");
    if (!DisparoSecurity.isBearerToken(bearer)) throw new IOException("Activation required");
    // If the token matches the loaded account, there is nothing to do.
    if (account != null && bearer.equals(authorization)) return;
    // Cleared first, so a failure below leaves no account tied to an earlier token.
    account = null;
    authorization = null;
    String binding = sha256Hex(bearer);
    JSONObject stored = EncryptedConfigStore.readNativeAccount(activity);
    // The cached account is reused only when it was stored for this token's hash and it still
    // validates.
    if (binding.equals(stored.optString("activation_binding"))) {
      JSONObject cached = stored.optJSONObject("account");
      if (isValidProfile(cached)) { account = cached; authorization = bearer; return; }
    }
    fetchProfile(activity, bearer, activationHeaders);
  }

  public void fetchProfile(final MainActivity activity, final String bearer, final HashMap<String, String> activationHeaders) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    HttpURLConnection connection = (HttpURLConnection) new URL(profileUrl + "?profile=cinova143").openConnection();
    ConnectionConfigurator.checkOrigin(connection);
    // Redirects are not followed, so a 3xx status fails the 200 check.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(12000);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Accept-Encoding", "gzip");
    // Only Authorization is copied from the activation headers.
    for (String key : new String[] { "Authorization" }) { String item = activationHeaders.get(key); if (item != null) connection.setRequestProperty(key, item); }
    JSONObject fetched;
    try {
      int status = connection.getResponseCode();
      DisparoSecurity.logDebug("native_profile_http=" + status);
      if (status != 200) throw new IOException("Native profile refused " + status);
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      InputStream stream = connection.getInputStream();
      if (stream != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) stream = new GZIPInputStream(stream, 16384);
      try (
        InputStream input = stream
      ) {
        byte[] chunk = new byte[8192];
        for (int count; (count = input.read(chunk)) != -1; ) {
          // Checked before each write, so the body never exceeds 12582912 bytes, which is 12 MiB.
          if (body.size() + count > 12582912) throw new IOException("Native profile too large");
          body.write(chunk, 0, count);
        }
      }
      fetched = new JSONObject(new String(body.toByteArray(), "UTF-8"));
    } finally { connection.disconnect(); }
    // Checked again after the network call, so a close during the fetch discards the result
    // without saving it.
    if (closed) throw new IOException("Native player closed");
    if (!isValidProfile(fetched)) throw new IOException("Invalid native profile");
    fetched.remove("expires_at");
    JSONObject record = new JSONObject().put("activation_binding", sha256Hex(bearer)).put("account", fetched);
    // Serializes this file write with any other code synchronized on EncryptedConfigStore.class.
    synchronized (EncryptedConfigStore.class) {
      byte[] iv;
      byte[] encrypted;
      int version;
      try {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, EncryptedConfigStore.getKeystoreKey());
        // The provider chose the IV, so it is read back to be stored beside the ciphertext.
        iv = cipher.getIV();
        encrypted = cipher.doFinal(record.toString().getBytes("UTF-8"));
        version = 1;
      } catch (Exception error) {
        // Keystore unavailable: fall back to the app-derived key with an explicit IV
        iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, EncryptedConfigStore.deriveFallbackKey(activity), new GCMParameterSpec(128, iv));
        encrypted = cipher.doFinal(record.toString().getBytes("UTF-8"));
        version = 2;
      }
      if (iv.length != 12 || encrypted.length > 12582896) throw new IOException("Invalid native account");
      // AtomicFile commits only on finishWrite; failWrite discards the new data and the previous
      // file remains.
      AtomicFile file = new AtomicFile(new File(activity.getNoBackupFilesDir(), "native-account44.bin"));
      FileOutputStream out = file.startWrite();
      try {
        // "NXC" header followed by the key version
        out.write(new byte[] { 78, 88, 67, (byte) version });
        // The file holds four header bytes, the 12-byte IV, then the ciphertext.
        out.write(iv);
        out.write(encrypted);
        file.finishWrite(out);
      } catch (Exception error) {
        file.failWrite(out);
        throw error;
      }
    }
    // Set only after the file is written, so any failure above leaves both fields as they were.
    account = fetched;
    authorization = bearer;
  }

  /**
   * The route key is "<library>:<last path segment>", e.g. "fr:l12" when the URL has no library
   * parameter.
   */
  public synchronized String resolveStreamUrl(final MainActivity activity, final String url, final HashMap<String, String> activationHeaders) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    // On return, account is non-null and matches the current token.
    ensureActivated(activity, activationHeaders);
    Uri parsed = Uri.parse(url);
    String library = parsed.getQueryParameter("library");
    if (library == null) library = "fr";
    // e.g. "en" passes; "EN" or "eng" throws.
    if (!library.matches("[a-z]{2}")) throw new IOException("Invalid library");
    // e.g. "/live/l12?library=en" gives "en:l12".
    String routeKey = library + ":" + parsed.getLastPathSegment();
    JSONObject routes = account.getJSONObject("routes");
    JSONObject route = routes.optJSONObject(routeKey);
    // A missing route causes one refetch with the same token; if the new profile still lacks the
    // route, the method throws.
    if (route == null) {
      fetchProfile(activity, activationHeaders.get("Authorization"), activationHeaders);
      route = account.getJSONObject("routes").optJSONObject(routeKey);
    }
    if (route == null) throw new IOException("Live access unavailable");
    // Throws JSONException if the route names a server key that is missing from servers.
    String server = account.getJSONObject("servers").getString(route.getString("server"));
    if (!DisparoSecurity.isCustomDomainUrl(server)) throw new IOException("Invalid native CMS endpoint");
    long id = route.optLong("id");
    String extension = route.optString("extension");
    // The id must lie in 1..2147483647 and the extension must be exactly "ts" or "m3u8".
    if (id <= 0 || id >= 2147483648L || (!"ts".equals(extension) && !"m3u8".equals(extension))) throw new IOException("Invalid native channel");
    String username = account.getString("username");
    String password = account.getString("password");
    if (username.isEmpty() || password.isEmpty()) throw new IOException("Invalid native identity");
    // Trailing slashes are stripped from the server and the credentials are URI-encoded; e.g. id
    // 42 with "ts" ends the URL in "/42.ts".
    return server.replaceAll("/+$", "") + "/live/" + Uri.encode(username) + "/" + Uri.encode(password) + "/" + id + "." + extension;
  }

}
