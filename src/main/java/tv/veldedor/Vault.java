/*
 * Stores JSON objects encrypted with AES-GCM in app-private files, one file per key. write
 * encrypts with a fresh IV chosen by the cipher and writes a one-byte IV length, the IV, then the
 * ciphertext with its tag to a .tmp file, syncs it and renames it over the target. read parses
 * that same layout and decrypts with the same Store.key(). Both methods are static synchronized,
 * so within the process a read never interleaves with a write.
 */
package tv.veldedor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Vault {
    static File path(Context context, String key) throws Exception {
        // Only letters, digits, underscore and hyphen pass, so a key cannot carry path separators
        // or dots out of the files directory; an empty key fails because of the +.
        if (!key.matches("[A-Za-z0-9_-]+"))
            throw new IOException("Invalid storage key");
        return new File(context.getFilesDir(), key + ".vault");
    }

    static synchronized JSONObject read(Context context, String key) throws Exception {
        File file = path(context, key);
        // A missing file yields null rather than an exception, meaning nothing has been saved yet.
        if (!file.exists()) return null;
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            int ivLength = input.readUnsignedByte();
            // Any IV length other than 12 is rejected before decrypting.
            if (ivLength != 12) throw new IOException("Invalid saved data");
            byte[] iv = new byte[ivLength];
            input.readFully(iv);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                encoded.write(buffer, 0, count);
                // Checked after each chunk, so the buffer can pass 64 MiB by at most one 8192-byte
                // read before failing.
                if (encoded.size() > 64 * 1024 * 1024)
                    throw new IOException("Saved data is too large");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With a 128-bit tag, doFinal throws if the file was altered or the key differs, so
            // bad data never reaches JSON parsing.
            cipher.init(Cipher.DECRYPT_MODE, Store.key(), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(encoded.toByteArray());
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        }
    }

    static synchronized void write(Context context, String key, JSONObject object) throws Exception {
        File file = path(context, key), temporary = new File(file + ".tmp");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates one; it must be read back and stored for read
        // to use.
        cipher.init(Cipher.ENCRYPT_MODE, Store.key());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(object.toString().getBytes(StandardCharsets.UTF_8));
        try (FileOutputStream output = new FileOutputStream(temporary);
             DataOutputStream data = new DataOutputStream(output)) {
            data.writeByte(iv.length);
            data.write(iv);
            data.write(encrypted);
            data.flush();
            // Forces the bytes to storage before the rename, so the real name does not point at a
            // half-written file after a crash.
            output.getFD().sync();
        }
        // The rename swaps the new file in one step; if it fails, the previous file is left as it
        // was.
        if (!temporary.renameTo(file)) throw new IOException("Could not save settings");
    }
}
