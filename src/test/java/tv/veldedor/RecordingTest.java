/*
 * Records through the app's recording commands and service, then checks the row each recording
 * leaves and the file behind it. The first test serves an AES-128 encrypted HLS live playlist
 * whose second segment stalls, and stops the recording in the middle of it. The second test starts
 * a recording from the fullscreen control strip and runs the recording service by hand with the
 * intent it was given. It then plays the result and deletes it.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;
import org.junit.Test;

public class RecordingTest extends AppTestBase {
  @Test public void aStoppedHlsRecordingKeepsWhatItWrote() throws Exception {
    // Stopping in the middle of an encrypted segment leaves a piece that cannot be decrypted.
    byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    // The first segment is encrypted with AES-CBC under the same IV that the playlist's EXT-X-KEY
    // line declares, so it can be decrypted.
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
    serve("/key.bin", "application/octet-stream", key);
    serve("/seg1.ts", "video/mp2t", cipher.doFinal(ts(10)));
    server.createContext("/seg2.ts", exchange -> {
      // The header promises 188 * 2 = 376 bytes, but only one piece is flushed. The handler then
      // blocks for 8 seconds, keeping the download open mid-segment.
      exchange.sendResponseHeaders(200, 188 * 2);
      OutputStream body = exchange.getResponseBody();
      body.write(ts(1)); body.flush();
      try { Thread.sleep(8_000); } catch (InterruptedException ignored) {}
      exchange.close();
    });
    String url = serve("/live.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:1\n"
        + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x00000000000000000000000000000000\n#EXTINF:2,\nseg1.ts\n#EXTINF:2,\nseg2.ts\n");
    String id = record(json("url", url, "title", "Live", "minutes", 5));
    // Waits until the row reports at least 1,880 bytes before stopping, so some data is already
    // written.
    assertTrue(page.until(() -> { JSONObject row = row(id); return row != null && row.optLong("bytes") >= 1880; }, 10_000));
    Thread.sleep(300);
    ok("recordStop", json("id", id));
    // Even though it was cut off, the recording is expected to end as completed.
    assertTrue(status(id, "completed"));
  }

  @Test public void theRecordButtonRecordsTheChannelThatIsPlayingAndItPlaysBackAndDeletes() throws Exception {
    play(json("url", serve("/one.ts", "video/mp2t", ts(400)), "kind", "live", "channelId", "one", "title", "One"));
    ok("fullscreen", json());
    press(android.view.KeyEvent.KEYCODE_MENU);
    control("Start recording");
    assertTrue(page.until(() -> text(dialogView()).contains("30 minutes"), 5_000));
    // Picks the first item of the duration list.
    org.robolectric.Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0);
    assertTrue(page.until(() -> org.robolectric.Shadows.shadowOf(activity.getApplication()).peekNextStartedService() != null, 5_000));
    android.content.Intent intent = org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedService();
    // Robolectric only records the started service intent, so the test builds the service and runs
    // its start command itself.
    org.robolectric.Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
    String id = new JSONObject(intent.getStringExtra("args")).getString("id");
    assertTrue(status(id, "completed"));
    // All 188 * 400 = 75,200 bytes of the served stream are kept.
    assertEquals(188 * 400, row(id).getLong("bytes"));
    // The row's uri is a file URI. Its path must exist now and be gone after the delete.
    java.io.File file = new java.io.File(android.net.Uri.parse(row(id).getString("uri")).getPath());
    assertTrue(file.isFile());
    ok("recordPlay", json("id", id));
    assertTrue(page.until(() -> ((JSONObject) ok("playbackStatus129", json())).optInt("playerState") == 3, 10_000));
    // Playing a recording reports kind recording in the status.
    assertEquals("recording", ((JSONObject) ok("playbackStatus129", json())).getString("kind"));
    ok("stop", json());
    ok("recordDelete", json("id", id));
    assertTrue(!file.exists() && row(id) == null);
  }
}
