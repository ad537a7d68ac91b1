/*
 * Checks castPhoto against OutsideServices, which serves from a resource folder and records each
 * request. The photo comes back as a JPEG data URL, a second call returns the same data without a
 * new fetch, and a plain http URL is refused.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.Test;
import tv.veldedor.outside.OutsideServices;

public class CastPhotoTest extends AppTestBase {
  @Test public void aCastPhotoComesAsASmallJpegAndTheSecondTimeFromTheCache() throws Exception {
    OutsideServices outside = OutsideServices.start(Path.of("src/test/resources/wikimedia"));
    JSONObject request = json("url", "https://upload.wikimedia.org/wikipedia/commons/a/ab/Cast_member.jpg");
    JSONObject photo = (JSONObject) ok("castPhoto", request);
    assertTrue(photo.getString("data").startsWith("data:image/jpeg;base64,"));
    long fetched = outside.requests.stream().filter(r -> r.contains("Cast_member")).count();
    assertEquals(photo.getString("data"), ((JSONObject) ok("castPhoto", request)).getString("data"));
    // Same count as before the second call, so that answer came from the cache.
    assertEquals(fetched, outside.requests.stream().filter(r -> r.contains("Cast_member")).count());
    assertTrue(refused("castPhoto", json("url", "http://upload.wikimedia.org/a.jpg")).contains("Unsupported"));
  }
}
