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
