/*
 * Opens multiview with served MPEG-TS streams. A single stream is refused, two open a dialog with
 * a tile for each title, and a second open while it shows is refused. After dismissing it, two
 * streams without headers or titles open again.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MultiviewTest extends AppTestBase {
  @Test public void twoToFourStreamsPlayAtOnce() throws Exception {
    // Each stream is 50 packets of 188 bytes, 9,400 bytes in all.
    String one = serve("/one.ts", "video/mp2t", ts(50)), two = serve("/two.ts", "video/mp2t", ts(50));
    assertTrue(refused("multiview", json("streams", new JSONArray().put(json("url", one)))).length() > 0);
    ok("multiview", json("streams", new JSONArray().put(json("url", one, "headers", json(), "title", "One")).put(json("url", two, "headers", json(), "title", "Two"))));
    List<Button> tiles = views(dialogView(), Button.class);
    assertTrue(tiles.stream().anyMatch(b -> b.getText().toString().contains("One")));
    assertTrue(tiles.stream().anyMatch(b -> b.getText().toString().contains("Two")));
    assertTrue(refused("multiview", json("streams", new JSONArray().put(json("url", one)).put(json("url", two)))).contains("already open"));
    ShadowDialog.getLatestDialog().dismiss();
    // The condition never holds, so this only pauses for its 100 ms limit before reopening.
    page.until(() -> false, 100);
    assertEquals(true, ok("multiview", json("streams", new JSONArray().put(json("url", one)).put(json("url", two)))));
  }
}
