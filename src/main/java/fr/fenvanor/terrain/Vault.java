/*
 * Stores JSON objects under names as encrypted files in the app's private files directory, one
 * file per name. A single AES-GCM key is created in the Android Keystore on first use and reused
 * for every entry. write lays out the IV followed by ciphertext and tag, and read splits the file
 * back along the same layout. A name with no file reads as an empty object.
 */
package fr.fenvanor.terrain;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Encrypts app-private state with a non-exportable Android Keystore AES-GCM key. */
final class Vault {
  private final Context context;

  Vault(Context context) { this.context = context; }

  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // The key is generated only when the alias is absent, so every later read and write uses the
    // same key.
    if (!store.containsAlias("dp-terrain-local-v1")) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
          "dp-terrain-local-v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey("dp-terrain-local-v1", null);
  }

  private AtomicFile file(String name) throws Exception {
    // Hashing gives a fixed 64-hex-character file name for any entry name, including URL-like
    // account keys.
    var digest = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
    var hex = new StringBuilder();
    for (byte value : digest) hex.append(String.format("%02x", value & 255));
    return new AtomicFile(new File(context.getFilesDir(), hex + ".vault"));
  }

  JSONObject read(String name) throws Exception {
    AtomicFile atomic = file(name);
    if (!atomic.getBaseFile().exists()) return new JSONObject();
    byte[] stored = atomic.readFully();
    // 12 IV bytes plus a 16-byte tag make 28, so anything shorter than 29 holds no ciphertext; the
    // file is left in place.
    if (stored.length < 29) throw new Exception("Copie locale illisible. Elle a été conservée.");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, stored, 0, 12));
    // doFinal also verifies the GCM tag and throws if the data or the key does not match.
    byte[] clear = cipher.doFinal(stored, 12, stored.length - 12);
    return new JSONObject(new String(clear, StandardCharsets.UTF_8));
  }

  void write(String name, JSONObject state) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the provider generates a fresh one for each write; it is saved ahead
    // of the ciphertext for read.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] encrypted = cipher.doFinal(state.toString().getBytes(StandardCharsets.UTF_8));
    AtomicFile atomic = file(name);
    var output = atomic.startWrite();
    try {
      output.write(cipher.getIV());
      output.write(encrypted);
      atomic.finishWrite(output);
    } catch (Exception exception) {
      // failWrite discards the partial file, so the previous contents of the entry stay intact.
      atomic.failWrite(output);
      throw exception;
    }
  }
}
