/*
 * Keeps a session JSON and its bearer token encrypted in app-private preferences, sealing each
 * with an AES-GCM key held in the Android keystore. A process-wide instance comes from get, and
 * its public methods synchronize on it. write validates the session, seals the whole value and the
 * extracted token under different purpose labels, then removes the plaintext token from the older
 * storage file. background reads the token, migrating a plaintext copy from the older file when no
 * sealed one exists. The package-private constructor accepts any Box in place of the keystore one.
 */
package com.talvofen.billmate;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class SecureCredentialStore {
  private static final String ALIAS = "billmate.cloud.credentials.v1";
  private static SecureCredentialStore instance;
  private final SharedPreferences prefs;
  private final SharedPreferences legacy;
  /**
   * Purpose must match between seal and open, since it is bound into the ciphertext as associated
   * data.
   */
  private final Box box;

  public static synchronized SecureCredentialStore get(Context context) {
    if (instance == null) instance = new SecureCredentialStore(context.getApplicationContext());
    return instance;
  }

  private SecureCredentialStore(Context context) {
    this(context, new DeviceBox());
  }

  SecureCredentialStore(Context context, Box box) {
    prefs = context.getSharedPreferences("secure_credentials", Context.MODE_PRIVATE);
    legacy = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    this.box = box;
  }

  public synchronized String read() throws Exception {
    // A missing session returns the empty string without touching the key.
    String value = prefs.getString("session", "");
    return value.isEmpty() ? "" : box.open(value, "session");
  }

  public synchronized boolean write(String value) throws Exception {
    if (value == null || value.length() > 65_536) throw new IllegalArgumentException("Invalid credential");
    // An empty value clears everything stored, including the old plaintext token.
    if (value.isEmpty()) {
      // Both commits run before being combined, so the old token is removed even if clearing
      // fails; true only if both succeed.
      boolean legacyDeleted = legacy.edit().remove("bm_token").commit();
      return prefs.edit().clear().commit() && legacyDeleted;
    }
    JSONObject parsed = new JSONObject(value);
    String bearer = parsed.getString("token");
    // getString throws when token or anchor is absent; the token must be 1 to 32768 characters
    // long.
    if (!parsed.getString("anchor").startsWith("local-session:") || bearer.isEmpty() || bearer.length() > 32_768) {
      throw new IllegalArgumentException("Invalid credential");
    }
    // Both values are sealed before either is stored, so a sealing failure leaves earlier entries
    // unchanged.
    String sealed = checkedSeal(value, "session");
    String sealedBearer = checkedSeal(bearer, "background");
    if (!prefs.edit().putString("session", sealed).putString("background", sealedBearer).commit()) return false;
    return legacy.edit().remove("bm_token").commit();
  }

  /**
   * Round-trips each ciphertext through open before storage, so a sealed value that cannot be read
   * back is rejected now.
   */
  private String checkedSeal(String value, String purpose) throws Exception {
    String sealed = box.seal(value, purpose);
    if (!value.equals(box.open(sealed, purpose))) throw new IllegalStateException("Credential verification failed");
    return sealed;
  }

  public synchronized boolean writeBackground(String token) throws Exception {
    // Unlike write, null or over-long input returns false instead of throwing, and an empty token
    // clears the session as well.
    if (token == null || token.length() > 32_768) return false;
    if (token.isEmpty()) return write("");
    if (!prefs.edit().putString("background", checkedSeal(token, "background")).commit()) return false;
    return legacy.edit().remove("bm_token").commit();
  }

  public synchronized String background() throws Exception {
    String stored = prefs.getString("background", "");
    if (!stored.isEmpty()) return box.open(stored, "background");
    // Without a sealed token, the plaintext one is sealed and deleted by writeBackground, then
    // returned; empty in both stores yields an empty string.
    String migrated = legacy.getString("bm_token", "");
    if (!migrated.isEmpty() && !writeBackground(migrated)) throw new IllegalStateException("Credential migration incomplete");
    return migrated;
  }

  interface Box {
    String seal(String plaintext, String purpose) throws Exception;

    String open(String value, String purpose) throws Exception;
  }

  static final class DeviceBox implements Box {
    /**
     * open passes false, so decrypting never generates a fresh key; it throws instead.
     */
    private static synchronized SecretKey key(boolean create) throws Exception {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      if (keyStore.containsAlias(ALIAS)) return (SecretKey) keyStore.getKey(ALIAS, null);
      if (!create) throw new IllegalStateException("Device credential key unavailable");
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      // Randomized encryption makes the keystore choose each nonce, which encrypt reads back
      // through getIV.
      generator.init(new KeyGenParameterSpec.Builder(
          ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setKeySize(256)
          .setRandomizedEncryptionRequired(true)
          .build());
      return generator.generateKey();
    }

    @Override public String seal(String plaintext, String purpose) throws Exception {
      return encrypt(key(true), plaintext, purpose);
    }

    @Override public String open(String value, String purpose) throws Exception {
      return decrypt(key(false), value, purpose);
    }
  }

  static String encrypt(SecretKey key, String plaintext, String purpose) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    cipher.updateAAD(("billmate.cloud.credentials.v1:" + purpose).getBytes(StandardCharsets.UTF_8));
    byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
    // A 12-byte nonce encodes to 16 Base64 characters; the ciphertext part includes the GCM tag.
    return "v1:" + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
  }

  static String decrypt(SecretKey key, String value, String purpose) throws Exception {
    if (value.length() > 256 * 1024) throw new IllegalArgumentException("Invalid ciphertext size");
    // A limit of -1 keeps empty trailing fields, so extra colons always yield more than three
    // parts and are rejected.
    String[] parts = value.split(":", -1);
    if (parts.length != 3 || !parts[0].equals("v1")) throw new IllegalArgumentException("Invalid ciphertext");
    byte[] nonce = Base64.decode(parts[1], Base64.NO_WRAP);
    if (nonce.length != 12) throw new IllegalArgumentException("Invalid nonce");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A wrong key, purpose label or altered ciphertext makes doFinal throw.
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
    cipher.updateAAD(("billmate.cloud.credentials.v1:" + purpose).getBytes(StandardCharsets.UTF_8));
    return new String(cipher.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }
}
