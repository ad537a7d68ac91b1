/*
 * Turns a 4 to 8 digit PIN into a JSON record holding a random 16-byte salt and a 256-bit
 * PBKDF2-HMAC-SHA256 hash, both Base64. Verification derives again with the stored salt and
 * compares.
 */
package tv.veldedor;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

/**
 * Creates and verifies the PBKDF2-derived parental PIN hash; the PIN itself is never stored.
 */
final class ParentalPin {
    private static byte[] derive(String pin, byte[] salt) throws Exception {
        // Checked here so create rejects bad input with a message; verify checks first and returns
        // false instead of throwing.
        if (!pin.matches("[0-9]{4,8}")) throw new IllegalArgumentException("Enter 4 to 8 digits.");
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 120000, 256);
        // The finally block wipes the spec's copy of the PIN characters even when derivation
        // throws.
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
    }

    static JSONObject create(String pin) throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return new JSONObject().put("salt", Base64.getEncoder().encodeToString(salt))
            .put("hash", Base64.getEncoder().encodeToString(derive(pin, salt)));
    }

    static boolean verify(String pin, JSONObject record) throws Exception {
        if (!pin.matches("[0-9]{4,8}") || record == null) return false;
        // getString throws if the record lacks salt or hash, so a malformed record raises rather
        // than returning false.
        byte[] salt = Base64.getDecoder().decode(record.getString("salt"));
        byte[] expected = Base64.getDecoder().decode(record.getString("hash"));
        // MessageDigest.isEqual is the library's constant-time comparison.
        return MessageDigest.isEqual(expected, derive(pin, salt));
    }
}
