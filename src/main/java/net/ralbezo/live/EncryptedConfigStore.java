/*
 * Keeps the app's JSON configuration in an AES-GCM encrypted config.json, and reads a separately
 * stored encrypted account blob. Writes try a key held in the Android keystore and fall back to a
 * key hashed from a stored device id and the package name. A header records which key was used, so
 * reads pick the same one. readConfig and writeConfig share a static cache keyed on the file's
 * modification time and length, and all methods that touch files synchronize on the class except
 * saveActivation, which goes through the synchronized writeConfig. Each config read and cache
 * refresh passes through validateConfig, which rejects an origin or token that DisparoSecurity
 * does not accept.
 */
package net.ralbezo.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.util.AtomicFile;

import app.relay.Endpoints;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EncryptedConfigStore {
    /**
     * The first four header bytes are shared and the fifth selects the key: 1 for the keystore
     * key, 2 for the fallback key. readConfig compares all five bytes.
     */
    public static final byte[] keystoreMagic = {'W', 'C', 'F', 'G', 1};
    public static final byte[] fallbackMagic = {'W', 'C', 'F', 'G', 2};
    public static final String activationUrl = Endpoints.urls[6];
    /**
     * Cache of the last decrypted config, valid only while config.json still has this modification
     * time and length; -1 and null mean nothing is cached. The fields are volatile so readers see
     * the newest values.
     */
    public static volatile long cachedModified = -1;
    public static volatile long cachedLength = -1;
    public static volatile String cachedJson = null;

    /**
     * Returns the keystore AES key under a fixed alias, generating it on first use. The key is
     * limited to GCM without padding and requires randomized encryption, so encryption must let
     * the cipher choose the IV. Keystore failures propagate to the caller, and writeConfig catches
     * them to use the fallback key.
     */
    public static SecretKey getKeystoreKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        Key key = ks.getKey("disparo-config-aes-v1", null);
        if (key instanceof SecretKey) return (SecretKey) key;
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder("disparo-config-aes-v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return kg.generateKey();
    }
    /**
     * Returns a per-install id from shared preferences, creating one when it is absent or fails
     * the 32 to 96 character pattern. A fresh id is a random UUID with its dashes removed, which
     * gives 32 hex characters that pass the pattern. Replacing the id changes the fallback key, so
     * files written with the old fallback key no longer decrypt.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("devplayer", Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("device_id", null);
        if (deviceId == null || !deviceId.matches("[A-Za-z0-9_-]{32,96}")) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            sharedPreferences.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Builds the fallback AES-256 key as SHA-256 over a constant prefix, the device id and the
     * package name. It is therefore the same on every call for as long as the device id is
     * unchanged.
     */
    public static SecretKeySpec deriveFallbackKey(Context context) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("COMPAT_KEY_SALT_PLACEHOLDER:".getBytes("UTF-8"));
        digest.update(getDeviceId(context).getBytes("UTF-8"));
        digest.update(context.getPackageName().getBytes("UTF-8"));
        return new SecretKeySpec(digest.digest(), "AES");
    }

    /**
     * A non-empty base or token that DisparoSecurity rejects throws SecurityException; empty
     * values pass. An accepted non-empty base is then overwritten in the same object with a fixed
     * origin, so the caller's object is changed.
     */
    public static void validateConfig(JSONObject object) throws JSONException {
        String base = object.optString("base", "");
        if (!base.isEmpty() && !DisparoSecurity.isBaseUrl(base)) throw new SecurityException("Foreign application origin");
        if (!base.isEmpty()) object.put("base", "https://portal.example");
        String token = object.optString("token", "");
        if (!token.isEmpty() && !DisparoSecurity.isValidToken(token)) throw new SecurityException("Foreign application token");
    }
    /**
     * The cache is dropped before the file is deleted, so a later readConfig cannot return the
     * removed config. A failed delete is ignored.
     */
    public static synchronized void clearConfig(Context context) {
        cachedJson = null;
        cachedModified = -1;
        cachedLength = -1;
        File configFile = new File(context.getFilesDir(), "config.json");
        if (configFile.exists()) configFile.delete();
    }

    /**
     * Returns the decrypted config. It returns an empty object when the file is missing,
     * unreadable, has an unknown header, fails GCM authentication or fails validation, because
     * every exception, including SecurityException, is swallowed.
     */
    public static synchronized JSONObject readConfig(Context context) {
        JSONObject result = new JSONObject();
        try {
            File configFile = new File(context.getFilesDir(), "config.json");
            if (!configFile.isFile()) {
                cachedJson = null;
                return result;
            }
            long modified = configFile.lastModified();
            long length = configFile.length();
            String cached = cachedJson;
            // On a cache hit, a new object is parsed from the cached string, so callers can change
            // the result without touching the cache.
            if (cached != null && modified == cachedModified && length == cachedLength) return new JSONObject(cached);
            FileInputStream fis = new FileInputStream(configFile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            try {
                while ((read = fis.read(buffer)) != -1) baos.write(buffer, 0, read);
            } finally {
                fis.close();
            }
            byte[] data = baos.toByteArray();
            // A plaintext config is re-saved in encrypted form.
            if (data.length > 0 && data[0] == '{') {
                JSONObject plain = new JSONObject(new String(data, "UTF-8"));
                // writeConfig also refreshes the cache, so the next read takes the cache or the
                // encrypted path.
                writeConfig(context, plain);
                validateConfig(plain);
                return plain;
            }
            // With a 12-byte IV the header is 5 + 1 + 12 = 18 bytes, so shorter data cannot hold
            // the smallest accepted header.
            if (data.length < 18) return result;
            // Layout: 5-byte magic, IV length byte, IV, ciphertext.
            boolean fallback = true;
            // The fallback header is tried first. Data matching neither header gives an empty
            // object.
            for (int i = 0; i < 5; i++) if (data[i] != fallbackMagic[i]) { fallback = false; break; }
            if (!fallback) {
                boolean current = true;
                for (int i = 0; i < 5; i++) if (data[i] != keystoreMagic[i]) { current = false; break; }
                if (!current) return result;
            }
            int ivLength = data[5] & 0xFF;
            // The IV must be 12 to 32 bytes, and at least one ciphertext byte must follow it; with
            // a 12-byte IV the data must be longer than 18 bytes.
            if (ivLength < 12 || ivLength > 32 || data.length <= 6 + ivLength) return result;
            byte[] iv = Arrays.copyOfRange(data, 6, 6 + ivLength);
            byte[] encrypted = Arrays.copyOfRange(data, 6 + ivLength, data.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches writeConfig. A wrong key or altered bytes make
            // doFinal throw, which ends in an empty result.
            cipher.init(Cipher.DECRYPT_MODE, fallback ? deriveFallbackKey(context) : getKeystoreKey(), new GCMParameterSpec(128, iv));
            JSONObject decrypted = new JSONObject(new String(cipher.doFinal(encrypted), "UTF-8"));
            validateConfig(decrypted);
            // The cache is filled only after validation succeeds, and it stores the string of the
            // validated object.
            cachedModified = modified;
            cachedLength = length;
            cachedJson = decrypted.toString();
            return decrypted;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * AtomicFile.delete also removes its backup file, so no older copy of the account is left.
     */
    public static synchronized void deleteNativeAccount(Context context) {
        new AtomicFile(new File(context.getNoBackupFilesDir(), "native-account44.bin")).delete();
    }

    /**
     * Reads the account blob: 'N', 'X', 'C', a version byte, a 12-byte IV at offsets 4 to 15, then
     * GCM ciphertext from offset 16. Version 1 uses the keystore key and version 2 the fallback
     * key, the same numbering as the config header. Files under 30 bytes or over 12 MiB, any other
     * version and any failure give an empty object.
     */
    public static synchronized JSONObject readNativeAccount(MainActivity activity) {
        try {
            AtomicFile nativeFile = new AtomicFile(new File(activity.getNoBackupFilesDir(), "native-account44.bin"));
            byte[] data = nativeFile.readFully();
            if (data.length < 30 || data.length > 12 * 1024 * 1024 || data[0] != 'N' || data[1] != 'X' || data[2] != 'C' || (data[3] != 1 && data[3] != 2)) return new JSONObject();
            byte[] iv = Arrays.copyOfRange(data, 4, 16);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, data[3] == 1 ? getKeystoreKey() : deriveFallbackKey(activity), new GCMParameterSpec(128, iv));
            return new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(data, 16, data.length)), "UTF-8"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    // Checks origin and token before saving; a panel activation needs both.
    public static void saveActivation(Context context, String base, String token, boolean explicitActivation) throws JSONException, IOException, ErrnoException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        // A null base becomes empty and surrounding whitespace is removed before it is checked.
        String normalizedBase = base == null ? "" : base.trim();
        if (!normalizedBase.isEmpty() && !DisparoSecurity.isBaseUrl(normalizedBase)) throw new SecurityException("Foreign application origin");
        if (token != null && !token.isEmpty() && !DisparoSecurity.isValidToken(token)) throw new SecurityException("Foreign application token");
        // Without explicit activation, an empty base or token is allowed and is stored as an empty
        // string; with it, both must be present and the token must be valid.
        if (explicitActivation && (normalizedBase.isEmpty() || !DisparoSecurity.isValidToken(token))) throw new SecurityException("Incomplete Disparo activation");
        JSONObject config = new JSONObject();
        // Only whether the accepted base was empty is kept; a non-empty base is stored as a fixed
        // origin, not as the given string.
        config.put("base", normalizedBase.isEmpty() ? "" : "https://portal.example");
        config.put("token", token == null ? "" : token);
        config.put("active", true);
        if (explicitActivation) config.put("activation", "panel");
        // saved_at is the wall-clock time in milliseconds at save.
        config.put("saved_at", System.currentTimeMillis());
        config.put("source", "devplayer");
        writeConfig(context, config);
    }
    /**
     * Writes the header, one IV length byte, the IV and the ciphertext to a temporary file, syncs
     * it, then renames it over config.json, so readers see either the old file or the new one. The
     * IV length is one byte, which readConfig reads back as unsigned.
     */
    public static synchronized void writeConfig(Context context, JSONObject object) throws IOException, ErrnoException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        byte[] magic;
        byte[] iv;
        byte[] encrypted;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed because the keystore key requires randomized encryption; the cipher
            // generates the IV and getIV returns it.
            cipher.init(Cipher.ENCRYPT_MODE, getKeystoreKey());
            magic = keystoreMagic;
            iv = cipher.getIV();
            encrypted = cipher.doFinal(object.toString().getBytes("UTF-8"));
        } catch (Throwable ignored) {
            // Keystore unavailable: use the device-derived key instead.
            magic = fallbackMagic;
            // The fallback path makes its own random 12-byte IV on each write, so GCM never reuses
            // an IV with the same key here.
            iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveFallbackKey(context), new GCMParameterSpec(128, iv));
            encrypted = cipher.doFinal(object.toString().getBytes("UTF-8"));
        }
        File temporary = new File(context.getFilesDir(), "config.json.tmp");
        FileOutputStream out = new FileOutputStream(temporary);
        try {
            out.write(magic);
            out.write(iv.length);
            out.write(iv);
            out.write(encrypted);
            // Syncing before the rename makes the new content durable before it replaces the old file.
            out.getFD().sync();
        } finally {
            out.close();
        }
        File configFile = new File(context.getFilesDir(), "config.json");
        // Os.rename replaces an existing config.json in one step. On failure it throws
        // ErrnoException, and the old config stays in place.
        Os.rename(temporary.getPath(), configFile.getPath());
        // Refresh the cache with a validated copy of the saved config.
        try {
            // The copy is reparsed from the string so that validateConfig's rewrite of base does
            // not change the caller's object. The cache is then keyed to the renamed file's new
            // time and length.
            JSONObject restored = new JSONObject(object.toString());
            validateConfig(restored);
            cachedModified = configFile.lastModified();
            cachedLength = configFile.length();
            cachedJson = restored.toString();
        } catch (Exception failed) {
            cachedJson = null;
        }
    }
}
