package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Films and episodes resume where they were left, are kept in the viewing history, and ask before leaving. */
public class VodTest extends AppTestBase {
  JSONObject film(String url) {
    return json("url", url, "kind", "movie", "channelId", "m1", "title", "Night Harbor", "resumeIdentity", "movie:m1",
        "vodDetails", json("kind", "movie", "id", "m1", "title", "Night Harbor"));
  }

  AlertDialog dialog(String title) {
    assertTrue(page.until(() -> text(dialogView()).contains(title) && ShadowDialog.getLatestDialog().isShowing(), 5_000));
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test public void aFilmResumesOrStartsOverAndLeavesAHistory() throws Exception {
    String url = film("/film.m3u8", 1200);
    play(film(url));
    ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
    ok("fullscreen", json());
    activity.onBackPressed();
    dialog("Leave video?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    JSONArray history = (JSONArray) ok("vodHistory", json());
    assertEquals("Night Harbor", history.getJSONObject(0).getString("title"));
    long saved = history.getJSONObject(0).getLong("position");
    assertTrue(saved >= 90_000);

    ok("play", film(url));
    dialog("Resume from").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(page.until(() -> activity.player.getCurrentPosition() >= saved, 5_000));
    ok("stop", json());

    ok("play", film(url));
    dialog("Resume from").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    assertTrue(activity.player.getCurrentPosition() < 10_000);
    ok("stop", json());
    assertEquals(0, ((JSONArray) ok("vodHistory", json())).length());
  }

  @Test public void anEntryIsRemovedFromTheHistory() throws Exception {
    play(film(film("/film.m3u8", 1200)));
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
    ok("stop", json());
    JSONArray history = (JSONArray) ok("vodHistory", json());
    ok("removeVodHistory", json("key", history.getJSONObject(0).getString("key")));
    assertEquals(0, ((JSONArray) ok("vodHistory", json())).length());
  }
}
