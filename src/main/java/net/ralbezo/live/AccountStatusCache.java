/*
 * Keeps the account status from the activation server in a no-backup file bound to a SHA-256 hash
 * of the stored token. fetchAccountStatus runs one check at a time and skips it during a failure
 * backoff or while the cache is fresh. It then validates the reply, saves activation config when
 * the account is active, writes the cache and notifies the listener. getStatusSummary ages the
 * cached server time by the time since the check, so an active status can turn expired offline.
 */
package net.ralbezo.live;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class AccountStatusCache {
  /**
   * One day with a 15 minute flex; the flex also sets the failure backoff.
   */
  public static final long JOB_PERIOD_MS = 24L * 60L * 60L * 1000L, JOB_FLEX_MS = 15L * 60L * 1000L;
  private static final String FILE_NAME = "account-status45.json";
  private static final long NORMAL_STALE_MS = 24L * 60L * 60L * 1000L, FAILURE_BACKOFF_MS = JOB_FLEX_MS;
  private static final int MAX_CACHE_BYTES = 16 * 1024;
  public static WeakReference<ActivityHolder> listenerRef = new WeakReference<>(null);
  /**
   * An elapsedRealtime deadline before which non-forced checks are skipped; zero means none.
   */
  public static volatile long backoffUntil;
  /**
   * Held for a whole check, so a concurrent call returns null at once rather than wait.
   */
  public static final AtomicBoolean checking = new AtomicBoolean();

  /**
   * Returns 64 lowercase hex characters, or an empty string when no token is stored.
   */
  public static String tokenHash(Context context) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    String token = EncryptedConfigStore.readConfig(context).optString("token", "");
    if (token.isEmpty()) return "";
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes("UTF-8"));
    StringBuilder output = new StringBuilder();
    for (byte item : digest) output.append(String.format(Locale.ROOT, "%02x", item & 255));
    return output.toString();
  }

  public static synchronized boolean isBlocked(Context context) { return getStatusSummary(context).optBoolean("blocked"); }

  public static JSONObject fetchAccountStatus(Context context, boolean force, boolean allowMissingToken) {
    // Early returns below still reach the finally that clears the flag; only exceptions start the
    // backoff.
    if (!checking.compareAndSet(false, true)) return null; try {
      if (!force && SystemClock.elapsedRealtime() < backoffUntil) return null;
      String binding; long expiresAt; synchronized (AccountStatusCache.class) { binding = tokenHash(context); if (binding.isEmpty() && !allowMissingToken) return null; JSONObject current = readCachedStatus(context); expiresAt = current.optLong("expires_at", 0);
        if (!force) { long wall = current.optLong("checked_wall"), elapsed = current.optLong("checked_elapsed"), now = System.currentTimeMillis(), boot = SystemClock.elapsedRealtime();
          // The cache is fresh only when both clocks moved forward by under a day since the check.
          // After a reboot elapsedRealtime falls below checked_elapsed, so the check runs. An
          // empty cache has wall 0 and never counts as fresh.
          if (wall > 0 && now >= wall && boot >= elapsed && (now - wall) < NORMAL_STALE_MS && (boot - elapsed) < NORMAL_STALE_MS) return null; } }
      // The request runs outside the lock; the first slot of serverTime is read afterwards as the
      // server time.
      long[] serverTime = new long[1]; JSONObject result = new JSONObject(ConnectionConfigurator.fetchJson(EncryptedConfigStore.activationUrl + "/status?device=" + URLEncoder.encode(EncryptedConfigStore.getDeviceId(context), "UTF-8"), null, serverTime));
      JSONObject status = result.optJSONObject("account_status");
      // Without an account_status block, derive one from the top-level active/expires_at fields.
      if (status == null && !result.has("account_status") && result.opt("active") instanceof Boolean && result.has("expires_at")) {
        long responseExpiry = result.optLong("expires_at", 0);
        String derived = DisparoSecurity.accountStatus(result.getBoolean("active"), responseExpiry, serverTime[0], expiresAt, !binding.isEmpty());
        // The reply's expiry is used when positive, else the cached one.
        status = new JSONObject().put("format", 1).put("status", derived).put("server_time", serverTime[0]).put("expires_at", responseExpiry > 0 ? responseExpiry : expiresAt);
        result.put("account_status", status); }
      // Every exception lands in the final catch, which starts the 15 minute backoff and returns
      // null.
      if (status == null || status.optInt("format") != 1 || status.optLong("server_time") <= 0) throw new Exception("Account status unavailable");
      String state = status.optString("status");
      if (!Arrays.asList("active", "expired", "inactive", "unlinked").contains(state)) throw new Exception("Invalid account state");
      // The top-level active flag must match the state, so active true with state expired is
      // rejected.
      if (result.optBoolean("active") != "active".equals(state)) throw new Exception("Inconsistent account state");
      if ("active".equals(state) && status.optLong("expires_at") <= status.optLong("server_time")) throw new Exception("Invalid account expiry");
      // A token change during the request discards the reply with no cache write.
      synchronized (AccountStatusCache.class) { if (!binding.equals(tokenHash(context)) || Thread.currentThread().isInterrupted()) return null;
        JSONObject config = result.optJSONObject("config"); if (result.optBoolean("active")) { if (config == null || !DisparoSecurity.isBaseUrl(config.optString("base")) || !DisparoSecurity.isValidToken(config.optString("token")) || !DisparoSecurity.isEmptyOrBaseUrl(config.optString("activation_api"), "/device-activation") || !DisparoSecurity.isEmptyOrBaseUrl(config.optString("activation_web"), "/activate")) throw new SecurityException("Invalid Vistaplay activation configuration"); EncryptedConfigStore.saveActivation(context, config.getString("base"), config.getString("token"), true); }
        // Recomputed because saveActivation may store a new token; nothing is cached when no token
        // remains.
        String newBinding = tokenHash(context);
        if (!newBinding.isEmpty()) { JSONObject cached = new JSONObject().put("binding", newBinding).put("status", state).put("expires_at", status.opt("expires_at")).put("server_time", status.getLong("server_time")).put("checked_wall", System.currentTimeMillis()).put("checked_elapsed", SystemClock.elapsedRealtime());
          // AtomicFile commits only in finishWrite and failWrite rolls back, so readers never see
          // a partly written cache.
          AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), FILE_NAME)); FileOutputStream out = null; try { out = file.startWrite(); out.write(cached.toString().getBytes("UTF-8")); file.finishWrite(out); } catch (Exception error) { if (out != null) file.failWrite(out); throw error; } } }
      notifyListener(context); backoffUntil = 0; return result; } catch (Exception ignored) { backoffUntil = SystemClock.elapsedRealtime() + FAILURE_BACKOFF_MS; return null; } finally { checking.set(false); } }

  public static synchronized void removeListener(ActivityHolder listener) { if (listenerRef.get() == listener) listenerRef.clear(); }

  public static synchronized void setListener(ActivityHolder listener) { listenerRef = new WeakReference<>(listener); }

  /**
   * A missing, unreadable or oversized file gives an empty object.
   */
  public static JSONObject readCachedStatus(Context context) { try { AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), FILE_NAME)); byte[] data = file.readFully();
    if (data.length > MAX_CACHE_BYTES) return new JSONObject(); JSONObject cached = new JSONObject(new String(data, "UTF-8"));
    // Returned only if its binding equals the current non-empty token hash, so a changed or
    // cleared token hides the old status.
    return tokenHash(context).equals(cached.optString("binding")) && !tokenHash(context).isEmpty() ? cached : new JSONObject(); } catch (Exception error) { return new JSONObject(); } }

  /**
   * The holder is read under the lock, but the summary is built and posted outside that block.
   */
  public static void notifyListener(Context context) { ActivityHolder listener; synchronized (AccountStatusCache.class) { listener = listenerRef.get(); } if (listener != null) { listener.activity.mainHandler.post(new app.relay.RelayTask(listener.activity, getStatusSummary(context), 5)); } }

  public static void refreshAsync(Context context, boolean force) {
    new Thread(new BooleanTask(context.getApplicationContext(), force, 0), "dev-account-status45").start(); }

  public static synchronized JSONObject getStatusSummary(Context context) { JSONObject cached = readCachedStatus(context), result = new JSONObject(); try {
      // With no cache the summary reads status unknown, not blocked, not active, expires_at null
      // and checked_at 0.
      String status = cached.optString("status", "unknown"); long serverTime = cached.optLong("server_time"), checkedWall = cached.optLong("checked_wall"), checkedElapsed = cached.optLong("checked_elapsed");
      // Use elapsed time since the check unless the wall clock drifted from it; then fall back to wall time.
      long nowWall = System.currentTimeMillis(), nowElapsed = SystemClock.elapsedRealtime(); long elapsed = nowElapsed >= checkedElapsed && Math.abs((nowWall - nowElapsed) - (checkedWall - checkedElapsed)) < 120_000L
          ? nowElapsed - checkedElapsed : Math.max(0, nowWall - checkedWall); long effectiveNow = serverTime + elapsed / 1000;
      // Times are in seconds: server_time 1000 plus one hour elapsed gives 4600, so an active
      // status expiring at 4000 becomes expired.
      long expiresAt = cached.optLong("expires_at"); if ("active".equals(status) && expiresAt > 0 && expiresAt <= effectiveNow) status = "expired";
      result.put("status", status).put("blocked", "expired".equals(status) || "inactive".equals(status) || "unlinked".equals(status)); result.put("active", "active".equals(status)); result.put("expires_at", cached.has("expires_at") ? cached.opt("expires_at") : JSONObject.NULL); result.put("checked_at", cached.optLong("checked_wall") / 1000); } catch (Exception ignored) { }
    return result; }
}
