/*
 * Serves an XMLTV guide from a local handler that sets an ETag and honours If-None-Match and
 * Range. The tests then check the guide call, its queries and saved store, a revalidation that
 * reports notModified, a download cut halfway that fails and then resumes, and a Stalker JSON
 * guide. Programme times are built from now, so the "Evening News" entry always covers the hour
 * just before it.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Guides are downloaded (XMLTV or Stalker JSON, resumed, not modified) and queried. */
public class GuideTest extends AppTestBase {
  static final long HOUR = 3_600_000L;
  /**
   * Integer division drops the minutes, so 10:37:12 becomes 10:00:00.
   */
  final long now = System.currentTimeMillis() / HOUR * HOUR;

  String xmltv() {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><tv><channel id=\"one\"><display-name>One</display-name></channel>");
    // Forty-one hourly programmes, i = -1 to 39: the first, Evening News, ends at now, and the
    // rest run forty hours ahead.
    for (int i = -1; i < 40; i++)
      xml.append("<programme channel=\"one\" start=\"").append(xmltv(now + i * HOUR)).append("\" stop=\"").append(xmltv(now + (i + 1) * HOUR))
          .append("\"><title>").append(i == -1 ? "Evening News" : "Show " + i).append("</title><desc>About ").append(i).append("</desc></programme>");
    return xml.append("</tv>").toString();
  }

  /** Serves body with an ETag, answering a matching If-None-Match with 304 and a Range with 206; the first answer stops halfway when cut. */
  String serveGuide(String path, byte[] body, boolean cut) throws Exception {
    // Called only to create and start the shared server, which serve makes lazily; these tests
    // never request "/unused".
    serve("/unused", "text/plain", "");
    // An array, so the handler lambda can clear the flag after its first answer.
    boolean[] first = {cut};
    server.createContext(path, exchange -> {
      exchange.getResponseHeaders().set("ETag", "\"v1\"");
      String range = exchange.getRequestHeaders().getFirst("Range");
      // A 304 with length -1 sends no body.
      if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) { exchange.sendResponseHeaders(304, -1); exchange.close(); return; }
      // Keeps the digits before the dash, so "bytes=5000-" gives 5000 and a missing Range gives 0.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
      if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
      exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
      // When cut, the first answer announces the full length but writes only half, for example
      // 5000 of 10000 bytes, so the client sees a short body.
      int end = first[0] ? body.length / 2 : body.length;
      first[0] = false;
      exchange.getResponseBody().write(body, from, end - from);
      exchange.close();
    });
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Test public void anXmltvGuideIsSavedQueriedAndNotFetchedAgainUnchanged() throws Exception {
    String url = serveGuide("/guide.xml", xmltv().getBytes(StandardCharsets.UTF_8), false);
    JSONObject request = json("url", url, "cacheKey", "guide-s1", "channelIds", new JSONArray().put("one"));
    JSONObject guide = (JSONObject) ok("guide", request);
    JSONObject store = guide.getJSONObject("nativeStore");
    JSONObject query = (JSONObject) ok("guideQuery", json("store", store, "items", new JSONArray().put(json("ids", new JSONArray().put("one"), "name", "One"))));
    assertEquals("Evening News", query.getJSONObject("programs").getJSONArray("one").getJSONObject(0).getString("title"));
    assertEquals("One", ((JSONArray) ok("guideChannelSearch", json("store", store, "query", "on"))).getJSONObject(0).getString("name"));
    // One minute after the start of the hour before now, which falls inside Evening News.
    assertEquals("Evening News", ((JSONArray) ok("guideProgramSearch129", json("store", store, "query", "news", "at", now + 60_000 - HOUR))).getJSONObject(0).getString("title"));
    // An eleven-day span is refused with a message about the window.
    assertTrue(refused("guideQuery", json("store", store, "from", now, "to", now + 11 * 24 * HOUR)).contains("window"));
    assertEquals(store.toString(), ((JSONObject) ok("savedGuide", json("key", "guide-s1"))).getJSONObject("nativeStore").toString());

    request.put("hasCache", true).put("httpCache", guide.getJSONObject("httpCache")).put("storeCache", store);
    // The handler answers 304 only when If-None-Match holds its ETag.
    assertTrue(((JSONObject) ok("guide", request)).getBoolean("notModified"));

    assertTrue((Integer) ok("clearCache", json()) >= 1);
    assertEquals(JSONObject.NULL, ok("savedGuide", json("key", "guide-s1")));
  }

  @Test public void anInterruptedDownloadResumesWhereItStopped() throws Exception {
    String url = serveGuide("/big.xml", xmltv().getBytes(StandardCharsets.UTF_8), true);
    JSONObject request = json("url", url, "cacheKey", "guide-s2", "channelIds", new JSONArray().put("one"));
    // The first download stops at the halfway cut and fails; the retry must complete and report
    // that it is resuming.
    assertTrue(refused("guide", request).contains("interrupted"));
    JSONObject guide = (JSONObject) ok("guide", request);
    assertEquals("Evening News", guide.getJSONObject("programs").getJSONArray("one").getJSONObject(0).getString("title"));
    assertTrue(page.events().stream().anyMatch(e -> "guideTransfer152".equals(e.optString("event")) && e.toString().contains("Resuming")));
  }

  @Test public void aStalkerJsonGuideIsRead() throws Exception {
    JSONArray rows = new JSONArray();
    // Stalker rows carry times in seconds, hence the division by 1000, and sit under js.data.
    for (int i = 0; i < 3; i++) rows.put(json("ch_id", "7", "name", "Match " + i, "start_timestamp", (now + i * HOUR) / 1000, "stop_timestamp", (now + (i + 1) * HOUR) / 1000));
    String url = serve("/portal.php", "application/json", json("js", json("data", rows)).toString());
    JSONObject guide = (JSONObject) ok("guide", json("url", url, "cacheKey", "guide-s3", "format", "stalker", "channelIds", new JSONArray().put("7")));
    assertEquals("Match 0", guide.getJSONObject("programs").getJSONArray("7").getJSONObject(0).getString("title"));
  }
}
