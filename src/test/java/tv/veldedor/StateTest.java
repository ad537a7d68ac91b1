package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Services and settings, catalogs, provider requests, local imports and backups opened from another app. */
public class StateTest extends AppTestBase {
  @Test public void theOldSingleServiceIsMigratedUntilAStateIsSaved() throws Exception {
    assertEquals(JSONObject.NULL, ok("load", json()));
    Store.write(activity, json("service", json("type", "Xtream", "server", "http://tv.example", "user", "ann", "password", "pw")));
    JSONObject migrated = ((JSONObject) ok("load", json())).getJSONArray("services").getJSONObject(0);
    assertEquals("xtream", migrated.getString("type"));
    assertEquals("ann", migrated.getString("username"));
    JSONObject state = json("services", new JSONArray().put(json("id", "s1", "type", "m3u", "url", "http://127.0.0.1/pl.m3u")));
    ok("save", json("state", state));
    assertEquals("s1", ((JSONObject) ok("load", json())).getJSONArray("services").getJSONObject(0).getString("id"));
  }

  @Test public void aSplitCatalogIsReadBackWholeAndLookedUp() throws Exception {
    JSONArray first = new JSONArray(), second = new JSONArray();
    for (int i = 0; i < 300; i++) first.put(json("id", "c" + i, "name", "Channel " + i));
    second.put(json("id", "film", "name", "Night Harbor (2021)"));
    ok("cacheWrite", json("key", "library-s1-live-g1-0", "value", json("items", first)));
    ok("cacheWrite", json("key", "library-s1-live-g1-1", "value", json("items", second)));
    ok("cacheWrite", json("key", "library-s1-live", "value", json("schema", 1, "fingerprint", "f", "count", 301, "parts", 2, "generation", "g1")));
    JSONObject start = (JSONObject) ok("startupLive", json("services", new JSONArray().put(json("id", "s1", "key", "library-s1-live", "fingerprints", new JSONArray().put("f"))), "guideKeys", new JSONArray().put("guide-s1")));
    assertEquals(301, start.getJSONArray("catalogs").getJSONObject(0).getJSONObject("value").getJSONArray("items").length());
    // A part missing from a catalog that counts it is reported, not returned.
    ok("cacheDelete", json("key", "library-s1-live-g1-1"));
    start = (JSONObject) ok("startupLive", json("services", new JSONArray().put(json("id", "s1", "key", "library-s1-live", "fingerprints", new JSONArray().put("f"))), "guideKeys", new JSONArray().put("guide-s1")));
    assertEquals(0, start.getJSONArray("catalogs").length());
    assertEquals(1, start.getJSONArray("errors").length());
    ok("cacheWrite", json("key", "library-s1-live-g1-1", "value", json("items", second)));
    JSONArray parts = (JSONArray) ok("catalogParts", json("key", "library-s1-live", "generation", "g1", "from", 1, "count", 2));
    assertEquals("film", parts.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("id"));
    assertEquals(JSONObject.NULL, parts.get(1));
    assertEquals("Channel 7", ((JSONObject) ok("catalogLookup", json("key", "library-s1-live", "id", "c7", "fingerprints", new JSONArray().put("f")))).getString("name"));
    assertEquals(JSONObject.NULL, reply("catalogLookup", json("key", "library-s1-live", "id", "c7", "fingerprints", new JSONArray().put("other"))).opt("value"));
    JSONArray matches = (JSONArray) ok("catalogMatches", json("queries", new JSONArray().put(json("title", "Night Harbor", "year", 2021)),
        "sources", new JSONArray().put(json("key", "library-s1-live", "fingerprints", new JSONArray().put("f")))));
    assertEquals("film", matches.getJSONObject(0).getJSONObject("item").getString("id"));
    assertTrue(refused("cacheDelete", json("key", "state")).contains("Only library"));
    ok("cacheWrite", json("key", "favorites", "value", json("ids", new JSONArray().put("c1"))));
    assertEquals("c1", ((JSONObject) ok("cacheRead", json("key", "favorites"))).getJSONArray("ids").getString(0));
  }

  @Test public void aProviderRequestFollowsRedirectsWithinLimitsAndKeepsCredentialsAtTheirOrigin() throws Exception {
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) { gzip.write("#EXTM3U\n".getBytes(StandardCharsets.UTF_8)); }
    String target = serve("/pl.m3u", "audio/x-mpegurl", packed.toByteArray());
    String[] authorization = {null};
    server.createContext("/seen", exchange -> {
      authorization[0] = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.createContext("/hop", exchange -> {
      int hop = Integer.parseInt(exchange.getRequestURI().getQuery());
      exchange.getResponseHeaders().set("Location", hop == 0 ? target : "/hop?" + (hop - 1));
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    String base = target.replace("/pl.m3u", "");
    JSONObject reply = (JSONObject) ok("request", json("url", base + "/hop?5"));
    assertEquals(200, reply.getInt("status"));
    assertEquals("#EXTM3U\n", reply.getString("body"));
    assertTrue(refused("request", json("url", base + "/hop?6")).contains("excessive service redirects"));
    // The same host on another port is another origin.
    String other = base.replace("127.0.0.1", "localhost");
    server.createContext("/away", exchange -> {
      exchange.getResponseHeaders().set("Location", other + "/seen");
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    ok("request", json("url", base + "/away", "headers", json("Authorization", "Bearer secret")));
    assertEquals("null", authorization[0]);
    ok("request", json("url", base + "/seen", "headers", json("Authorization", "Bearer secret")));
    assertEquals("Bearer secret", authorization[0]);
  }

  @Test public void aLocalPlaylistFileIsImported() throws Exception {
    activity.new Bridge().call("file", "restore", json("localText12", true, "system", true).toString());
    assertTrue(page.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5_000));
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(305, picker.requestCode);
    Uri file = Uri.parse("content://downloads.example/playlist.m3u");
    shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/1.ts\n".getBytes(StandardCharsets.UTF_8)));
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
    assertTrue(page.until(() -> page.reply("file") != null, 5_000));
    assertTrue(page.reply("file").getJSONObject("value").getString("text").contains("#EXTINF:-1,One"));
  }

  @Test public void aBackupOpenedFromAnotherAppReachesThePage() throws Exception {
    Uri file = Uri.parse("content://files.example/Prometheus.sqt");
    JSONObject backup = json("version", 3, "services", new JSONArray(), "groups", new JSONArray(), "favorites", new JSONArray(), "settings", json("theme", "dark"));
    shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(backup.toString().getBytes(StandardCharsets.UTF_8)));
    activity.onNewIntent(new Intent(Intent.ACTION_VIEW, file));
    assertTrue(page.until(() -> text(dialogView()).contains("Restore Prometheus backup?"), 5_000));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(page.until(() -> page.event("backupAvailable") != null, 5_000));
    assertEquals("dark", ((JSONObject) ok("takePendingBackup", json())).getJSONObject("settings").getString("theme"));
    assertEquals(JSONObject.NULL, reply("takePendingBackup", json()).opt("value"));
  }
}
