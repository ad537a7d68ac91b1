/*
 * Keeps one JSON settings object encrypted with an AES-GCM key held in the Android Keystore under
 * ALIAS. write stores Base64 "iv:ciphertext" under "data" in the "vault" preferences, and read
 * reverses it, returning an empty object when nothing has been stored yet.
 */
package tv.veldedor;

import android.content.Context;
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

final class Store {
  static final String ALIAS = "veldedor-settings";

  /**
   * synchronized so that concurrent first calls cannot both generate the key. load(null) is
   * required before the keystore can be queried.
   */
  static synchronized SecretKey key() throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    if (!keys.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
          ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return (SecretKey) keys.getKey(ALIAS, null);
  }

  static JSONObject read(Context context) throws Exception {
    String encoded = context.getSharedPreferences("vault", Context.MODE_PRIVATE).getString("data", "");
    if (encoded.isEmpty()) return new JSONObject();
    String[] parts = encoded.split(":");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // 128-bit tag: GCM verifies it, so altered data or a different key makes doFinal throw.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.DEFAULT)));
    return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)), StandardCharsets.UTF_8));
  }

  static void write(Context context, JSONObject value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The provider picks a fresh IV for each write, and it is saved with the ciphertext because
    // decryption needs it.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    String data = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
      Base64.encodeToString(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    if (!context.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putString("data", data).commit()) {
      throw new Exception("Settings could not be saved");
    }
  }
}
