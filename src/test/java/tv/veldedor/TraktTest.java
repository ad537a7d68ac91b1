package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import tv.veldedor.outside.OutsideServices;

public class TraktTest extends AppTestBase {
  OutsideServices outside;

  @Before public void startOutside() throws Exception { outside = OutsideServices.start(Path.of("src/test/resources/wikimedia")); }

  /** Connects through the device code dialog, which shows the code and its QR. */
  void connect() {
    ok("traktConnect", json());
    assertTrue(page.until(() -> text(dialogView()).contains("Scan with your phone"), 10_000));
    assertTrue(views(dialogView(), ImageView.class).stream().anyMatch(v -> String.valueOf(v.getContentDescription()).startsWith("Scan this code") && v.getDrawable() != null));
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    assertTrue(page.until(() -> page.event("traktConnected") != null, 10_000));
  }

  boolean sent(String request) { return page.until(() -> outside.requests.stream().anyMatch(r -> r.startsWith(request)), 10_000); }

  @Test public void connectShowsTheCodeAndItsQrThenConnects() throws Exception {
    connect();
    assertEquals(true, ok("traktStatus", json()));
    ok("traktDisconnect", json());
    assertEquals(false, ok("traktStatus", json()));
  }

  @Test public void playingAFilmScrobblesAndTheListsAnswerFromIt() throws Exception {
    connect();
    String url = film("/film.m3u8", 120);
    JSONObject details = json("kind", "movie", "id", "m1", "title", "Night Harbor", "year", 2021);
    ok("play", json("url", url, "kind", "movie", "title", "Night Harbor", "channelId", "m1", "resumeIdentity", "movie:m1", "vodDetails", details));
    assertTrue(sent("POST api.trakt.tv/scrobble/start"));
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    ok("pauseToggle", json());
    assertTrue(sent("POST api.trakt.tv/scrobble/pause"));
    // Asked without the local id, its first lookup is the playback's own.
    JSONObject asked = json("kind", "movie", "title", "Night Harbor", "year", 2021);
    JSONObject progress = (JSONObject) ok("traktPlayback", asked);
    assertEquals(101, progress.getInt("id"));
    assertTrue(progress.getLong("position") > 0);
    JSONArray continuing = (JSONArray) ok("traktContinue", json("kind", "movie"));
    assertEquals("Night Harbor", continuing.getJSONObject(0).getString("title"));
    ok("pauseToggle", json());
    // The clock moves at most 2 minutes between trial checks, as a real one would.
    ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
    assertTrue(sent("POST api.trakt.tv/scrobble/stop"));
    assertTrue(page.until(() -> ((JSONArray) ok("traktList", json("kind", "movie", "history", true))).length() == 1, 10_000));
    assertEquals("The Long Field", ((JSONArray) ok("traktList", json("kind", "movie"))).getJSONObject(0).getString("title"));
    assertEquals("Progress uploaded to Trakt", ((JSONObject) ok("traktSyncStatus", json())).getString("state"));
    assertFalse(((JSONArray) ok("traktContinue", json("kind", "movie"))).length() > 0);
    assertFalse(((JSONObject) ok("traktPlayback", asked)).has("position"));
  }
}
