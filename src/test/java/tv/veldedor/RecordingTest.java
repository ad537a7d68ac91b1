package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RecordingTest extends AppTestBase {
  static byte[] ts(int packets) {
    byte[] data = new byte[188 * packets];
    for (int i = 0; i < packets; i++) data[i * 188] = 0x47;
    return data;
  }

  /** Sends recordStart and runs the service the activity asked for; returns the recording id. */
  String record(JSONObject request) throws Exception {
    String id = ((JSONObject) ok("recordStart", request)).getString("id");
    Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
    Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
    return id;
  }

  JSONObject row(String id) {
    JSONArray rows = (JSONArray) ok("recordings", json());
    for (int i = 0; i < rows.length(); i++) if (id.equals(rows.optJSONObject(i).optString("id"))) return rows.optJSONObject(i);
    return null;
  }

  boolean status(String id, String status) {
    return page.until(() -> { JSONObject row = row(id); return row != null && status.equals(row.optString("status")); }, 10_000);
  }

  @Test public void aStoppedHlsRecordingKeepsWhatItWrote() throws Exception {
    // Stopping in the middle of an encrypted segment leaves a piece that cannot be decrypted.
    byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
    serve("/key.bin", "application/octet-stream", key);
    serve("/seg1.ts", "video/mp2t", cipher.doFinal(ts(10)));
    server.createContext("/seg2.ts", exchange -> {
      exchange.sendResponseHeaders(200, 188 * 2);
      OutputStream body = exchange.getResponseBody();
      body.write(ts(1)); body.flush();
      try { Thread.sleep(8_000); } catch (InterruptedException ignored) {}
      exchange.close();
    });
    String url = serve("/live.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:1\n"
        + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x00000000000000000000000000000000\n#EXTINF:2,\nseg1.ts\n#EXTINF:2,\nseg2.ts\n");
    String id = record(json("url", url, "title", "Live", "minutes", 5));
    assertTrue(page.until(() -> { JSONObject row = row(id); return row != null && row.optLong("bytes") >= 1880; }, 10_000));
    Thread.sleep(300);
    ok("recordStop", json("id", id));
    assertTrue(status(id, "completed"));
  }
}
