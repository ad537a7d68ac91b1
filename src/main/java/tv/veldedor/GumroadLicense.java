/*
 * Checks a Gumroad license key against a cap of 15 uses in two calls through a Verifier. It first
 * asks without incrementing the use count, then asks again with the increment. validUses turns
 * each response into a use count, or throws Denied for keys that are invalid or ineligible. It
 * throws IOException for incomplete data. verify makes the POST to the public licenses/verify
 * endpoint and limits the response size it will read.
 */
package tv.veldedor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class GumroadLicense {
    static final int LIMIT = 15;
    private static final int MAX_RESPONSE_BYTES = 131072;

    static final class Denied extends Exception { Denied(String message) { super(message); } }

    interface Verifier { JSONObject verify(boolean reserve) throws IOException, JSONException; }

    static void activate(Verifier verifier) throws IOException, JSONException, Denied {
        // A key already at 15 uses is refused before any use is reserved.
        if (validUses(verifier.verify(false)) >= LIMIT) throw limitReached();
        int uses = validUses(verifier.verify(true));
        // Checked again after reserving, since the count may have changed between calls. For
        // example, 14 before and 16 after is refused.
        if (uses > LIMIT) throw limitReached();
        // A count of zero after a reserving call is treated as an unconfirmed activation, not as
        // success.
        if (uses == 0) throw new IOException("Gumroad did not confirm the activation.");
    }

    private static Denied limitReached() {
        return new Denied("This key has reached its " + LIMIT + "-activation limit. Contact support for help.");
    }

    private static int validUses(JSONObject body) throws Denied, IOException {
        if (!body.optBoolean("success")) throw new Denied("Gumroad couldn\u2019t verify this key. Check the key and edition on your receipt.");
        JSONObject purchase = body.optJSONObject("purchase");
        // The default of -1 tells a missing count apart from a real zero.
        int uses = body.optInt("uses", -1);
        if (purchase == null || uses < 0) throw new IOException("Incomplete Gumroad response");
        // Because && binds tighter than ||, a dispute only blocks activation when it was not won.
        if (purchase.optBoolean("refunded") || purchase.optBoolean("chargebacked") ||
                purchase.optBoolean("disputed") && !purchase.optBoolean("dispute_won"))
            throw new Denied("This purchase is no longer eligible for activation. Contact support for help.");
        return uses;
    }

    static JSONObject verify(String product, String key, boolean reserve) throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.gumroad.com/v2/licenses/verify").openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the status check as unavailable.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = ("product_id=" + encode(product) +
                    "&license_key=" + encode(key) +
                    "&increment_uses_count=" + reserve)
                    .getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent up front, so the body is streamed instead of buffered
            // by the connection.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }

            int status = connection.getResponseCode();
            // 400 and 404 are accepted because their JSON error body, read from the error stream,
            // is turned into Denied by validUses.
            if (status != 200 && status != 404 && status != 400) throw new IOException("Gumroad unavailable");
            try (InputStream raw = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                if (raw == null) throw new IOException("Missing Gumroad response");
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int read; (read = raw.read(chunk)) != -1; ) {
                    // Checked before each write, so the buffer never holds more than 131072 bytes.
                    if (response.size() + read > MAX_RESPONSE_BYTES) throw new IOException("Oversized Gumroad response");
                    response.write(chunk, 0, read);
                }
                JSONObject result = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
                // A failure status that still claims success is inconsistent, so it is treated as
                // a network error.
                if (status != 200 && result.optBoolean("success")) throw new IOException("Unexpected Gumroad response");
                return result;
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        // Form-encodes the value as UTF-8. The checked encoding exception is an IOException, which
        // is why this method declares it.
        return URLEncoder.encode(value, "UTF-8");
    }
}
