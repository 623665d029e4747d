/*
 * Lets one companion app ask for this device's identifier through the provider's call method.
 * Access is checked in three stages: permission, calling package, and signing certificate hash.
 * Any failure in them comes out as a SecurityException. The device id is handed out only while the
 * encrypted config shows an active panel activation with a token and the account status cache
 * reports no block; otherwise the bundle carries the protocol number alone.
 */
package net.ralbezo.live;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONObject;

/**
 * call() answers only the single package net.ralbezo.cinema, which must hold the companion
 * permission and match the pinned certificate hash. Every write and query throws.
 */
public final class CompanionAccount48 extends ContentProvider {

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    try {
      getContext().enforceCallingPermission(
          "net.ralbezo.live.permission.COMPANION_ACCOUNT", "Companion only");
      PackageManager pm = getContext().getPackageManager();
      String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
      String signer = getCinemaSignatureHash(pm);
      String expectedSigner
          = "85fc03217230a39c9cf7ddd87987263216ec00f4c587e332460c7a1d50fa7808";
      // All three must hold: the uid maps to exactly one package, that package is the companion,
      // and the hash of the installed companion's signer equals the pinned value. An empty hash
      // from getCinemaSignatureHash can never match.
      if (packages == null || packages.length != 1
          || !"net.ralbezo.cinema".equals(packages[0])
          || !expectedSigner.equals(signer)) throw new SecurityException("Companion only");
    } catch (SecurityException e) {
      throw e;
    } catch (Exception e) {
      throw new SecurityException("Companion only");
    }
    Bundle result = new Bundle();
    result.putInt("protocol", 1);
    // Only a bare same_device request qualifies; an argument or any extras leave the result
    // without a device.
    if ("same_device".equals(method) && arg == null
        && (extras == null || extras.isEmpty())) {
      JSONObject config = EncryptedConfigStore.readConfig(getContext());
      if (config.optBoolean("active")
          && "panel".equals(config.optString("activation"))
          && !config.optString("token").isEmpty()
          && !AccountStatusCache.isBlocked(getContext())) {
        String deviceId = EncryptedConfigStore.getDeviceId(getContext());
        // Only exactly 32 lowercase hex characters are passed on; any other id is left out without
        // an error.
        if (deviceId != null && deviceId.matches("[0-9a-f]{32}")) {
          result.putString("device", deviceId);
        }
      }
    }
    return result;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new SecurityException("Read only");
  }

  @Override public int delete(Uri uri, String where, String[] args) {
    throw new SecurityException("Read only");
  }

  @Override public int update(Uri uri, ContentValues values, String where,
      String[] args) {
    throw new SecurityException("Read only");
  }

  @Override public Cursor query(Uri uri, String[] columns, String where,
      String[] args, String order) {
    throw new SecurityException("Unsupported");
  }

  @Override public String getType(Uri uri) { return null; }

  public static String getCinemaSignatureHash(PackageManager pm)
      throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
    Signature signature = null;
    // On Android P and later the first APK contents signer is used; older devices, or a missing
    // signingInfo, fall back to the legacy signatures array.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageInfo modern = pm.getPackageInfo(
          "net.ralbezo.cinema", PackageManager.GET_SIGNING_CERTIFICATES);
      if (modern != null && modern.signingInfo != null) {
        Signature[] signers = modern.signingInfo.getApkContentsSigners();
        if (signers != null && signers.length > 0) signature = signers[0];
      }
    }
    if (signature == null) {
      PackageInfo legacy = pm.getPackageInfo(
          "net.ralbezo.cinema", PackageManager.GET_SIGNATURES);
      if (legacy != null && legacy.signatures != null && legacy.signatures.length > 0) {
        signature = legacy.signatures[0];
      }
    }
    if (signature == null) return "";
    StringBuilder hash = new StringBuilder();
    for (byte one : MessageDigest.getInstance("SHA-256")
        .digest(signature.toByteArray())) {
      // Each byte becomes two lowercase hex digits, so the byte -1 masks to 0xff and prints ff,
      // and a SHA-256 digest gives 64 characters; Locale.ROOT keeps the digits ASCII.
      hash.append(String.format(Locale.ROOT, "%02x", one & 0xff));
    }
    return hash.toString();
  }
}
