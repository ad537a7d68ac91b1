package tv.veldedor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity started by Robolectric, with the page's side played by PageHost. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  protected MainActivity activity;
  protected PageHost page;

  /** A server on 127.0.0.1 for what the user would name: playlists, guides, streams. */
  protected HttpServer server;

  @Before public void startApp() {
    PageHost.installDevice();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    page = new PageHost(activity);
  }

  @After public void stopServer() { if (server != null) server.stop(0); }

  /** Serves body at path on 127.0.0.1 and returns its URL. */
  protected String serve(String path, String contentType, byte[] body) throws Exception {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.start();
    }
    server.createContext(path, exchange -> {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  protected String serve(String path, String contentType, String body) throws Exception {
    return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
  }

  /** Every view of a type under root, in layout order. */
  protected static <T extends android.view.View> java.util.List<T> views(android.view.View root, Class<T> type) { return PageHost.views(root, type); }

  /** All text shown under root. */
  protected static String text(android.view.View root) {
    StringBuilder all = new StringBuilder();
    for (android.widget.TextView view : views(root, android.widget.TextView.class)) all.append(view.getText()).append('\n');
    return all.toString();
  }

  /** The window content of the dialog shown last. */
  protected static android.view.View dialogView() {
    android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    return dialog == null ? new android.view.View(org.robolectric.RuntimeEnvironment.getApplication()) : dialog.getWindow().getDecorView();
  }

  /** MPEG-TS packets: sync bytes and zeros. */
  protected static byte[] ts(int packets) {
    byte[] data = new byte[188 * packets];
    for (int i = 0; i < packets; i++) data[i * 188] = 0x47;
    return data;
  }

  /** Sends recordStart and runs the service the activity asked for; returns the recording id. */
  protected String record(JSONObject request) throws Exception {
    String id = ((JSONObject) ok("recordStart", request)).getString("id");
    android.content.Intent intent = org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedService();
    Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
    return id;
  }

  protected JSONObject row(String id) {
    org.json.JSONArray rows = (org.json.JSONArray) ok("recordings", json());
    for (int i = 0; i < rows.length(); i++) if (id.equals(rows.optJSONObject(i).optString("id"))) return rows.optJSONObject(i);
    return null;
  }

  protected boolean status(String id, String status) {
    return page.until(() -> { JSONObject row = row(id); return row != null && status.equals(row.optString("status")); }, 10_000);
  }

  /** A key pressed and released on the remote. */
  protected void press(int keyCode) {
    activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
    activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
  }

  /** Clicks the control strip button with this label. */
  protected void control(String label) {
    for (android.widget.ImageButton button : views(activity.getWindow().getDecorView(), android.widget.ImageButton.class))
      if (label.contentEquals(button.getContentDescription())) { button.performClick(); org.robolectric.shadows.ShadowLooper.idleMainLooper(); return; }
    throw new AssertionError("no control " + label);
  }

  /** Plays url as kind and waits until the player is ready. */
  protected void play(JSONObject request) {
    ok("play", request);
    assertTrue(page.until(() -> ((JSONObject) ok("playbackStatus129", json())).optInt("playerState") == 3, 10_000));
  }

  /** A served on-demand HLS playlist of the given length in seconds. */
  protected String film(String path, int seconds) throws Exception {
    StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
    for (int i = 0; i < seconds / 10; i++) playlist.append("#EXTINF:10,\nseg").append(i).append(".ts\n");
    return serve(path, "application/vnd.apple.mpegurl", playlist.append("#EXT-X-ENDLIST\n").toString());
  }

  /** An XMLTV time. */
  protected static String xmltv(long time) {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(time));
  }

  /** A payload from key, value pairs. */
  protected static JSONObject json(Object... pairs) {
    try {
      JSONObject o = new JSONObject();
      for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
      return o;
    } catch (org.json.JSONException e) { throw new IllegalArgumentException(e); }
  }

  protected JSONObject reply(String method, JSONObject payload) {
    JSONObject reply = page.call(method, payload, 20_000);
    assertNotNull("no reply to " + method, reply);
    return reply;
  }

  /** The value of a call that must answer. */
  protected Object ok(String method, JSONObject payload) {
    JSONObject reply = reply(method, payload);
    assertTrue(method + ": " + reply.optString("error"), reply.optBoolean("ok"));
    return reply.opt("value");
  }

  /** The error text of a call that must be refused. */
  protected String refused(String method, JSONObject payload) {
    JSONObject reply = reply(method, payload);
    assertFalse(method + " answered " + reply.opt("value"), reply.optBoolean("ok"));
    return reply.optString("error");
  }
}
