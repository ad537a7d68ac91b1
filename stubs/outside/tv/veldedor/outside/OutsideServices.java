/*
 * Stand-ins for the fixed outside hosts the app talks to, which no machine here reaches. One HTTPS
 * server on 127.0.0.1:443 answers by Host header:
 *  - auth.trakt.tv and api.trakt.tv: a plain Trakt stand-in (sign-in service) that issues device
 *    codes, approves a code once it is polled, hands out and refreshes tokens, searches the titles
 *    of stubs/outside/trakt-catalog.json, and keeps the scrobbles it is sent in memory as playback
 *    progress and history;
 *  - api.gumroad.com and veldedor.example: licence servers, whose stand-ins always refuse;
 *  - upload.wikimedia.org and commons.wikimedia.org: image hosts serving the files of one folder.
 * Runs reach it through the JVM's settings that the build writes (target/outside: a hosts file
 * naming these hosts with 127.0.0.1 and a trust store holding the server's certificate); the
 * addresses in the code stay as they are.
 */
package tv.veldedor.outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class OutsideServices {
  private static OutsideServices running;

  private final HttpsServer server;
  private final JSONObject catalog;
  private final Map<String, Boolean> deviceCodes = new ConcurrentHashMap<>();
  private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
  private final Map<String, Boolean> accessTokens = new ConcurrentHashMap<>();
  /** Playback progress by "movie:id" or "episode:id", and history, newest first. */
  private final Map<String, JSONObject> playback = new ConcurrentHashMap<>();
  private final JSONArray history = new JSONArray();
  /** Every request path, in order, for whoever wants to see what was sent. */
  public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

  private OutsideServices(Path keystore, Path catalogFile, Path images) throws Exception {
    char[] password = "outside".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keystore.toFile())) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, new SecureRandom());
    catalog = new JSONObject(Files.readString(catalogFile));
    imagesRoot = images;
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts the stand-ins once per process from the files the build prepared; images come from the given folder. */
  public static synchronized OutsideServices start(Path images) throws Exception {
    if (running == null) {
      Path base = Path.of(System.getProperty("outside.dir", "target/outside"));
      running = new OutsideServices(base.resolve("keystore.p12"), Path.of("stubs/outside/trakt-catalog.json"), images);
    }
    running.imagesRoot = images;
    return running;
  }

  private volatile Path imagesRoot;

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
      String path = exchange.getRequestURI().getRawPath();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      requests.add(exchange.getRequestMethod() + " " + host + exchange.getRequestURI());
      switch (host) {
        case "auth.trakt.tv": auth(exchange, path, body); break;
        case "api.trakt.tv": api(exchange, path, exchange.getRequestURI().getRawQuery(), body); break;
        case "api.gumroad.com":
          send(exchange, 404, new JSONObject().put("success", false).put("message", "That license does not exist for the provided product."));
          break;
        case "veldedor.example": send(exchange, 404, new JSONObject().put("ok", false).put("code", "invalid_key")); break;
        case "upload.wikimedia.org": case "commons.wikimedia.org": image(exchange, path); break;
        default: send(exchange, 404, new JSONObject().put("error", "unknown host"));
      }
    } catch (Exception e) {
      try { send(exchange, 500, new JSONObject().put("error", String.valueOf(e))); } catch (Exception ignored) {}
    } finally {
      exchange.close();
    }
  }

  private static void send(HttpExchange exchange, int status, Object json) throws IOException {
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  private JSONObject tokens() throws Exception {
    String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
    accessTokens.put(access, true);
    refreshTokens.put(refresh, access);
    return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 7_776_000)
        .put("token_type", "bearer").put("created_at", Instant.now().getEpochSecond());
  }

  private void auth(HttpExchange exchange, String path, String body) throws Exception {
    JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
    switch (path) {
      case "/oauth/device/code": {
        String device = UUID.randomUUID().toString().replace("-", "");
        deviceCodes.put(device, true);
        send(exchange, 200, new JSONObject().put("device_code", device).put("user_code", device.substring(0, 8).toUpperCase())
            .put("verification_url", "https://trakt.tv/activate").put("expires_in", 600).put("interval", 5));
        return;
      }
      case "/oauth/device/token":
        // The code is approved once it is asked for, and can be used once.
        if (deviceCodes.remove(request.optString("code")) == null) send(exchange, 404, new JSONObject());
        else send(exchange, 200, tokens());
        return;
      case "/oauth/token": {
        String old = refreshTokens.remove(request.optString("refresh_token"));
        // Client id, secret and redirect URI are not checked, here or for device codes, though
        // Trakt requires them.
        if (!"refresh_token".equals(request.optString("grant_type")) || old == null) { send(exchange, 401, new JSONObject()); return; }
        accessTokens.remove(old);
        send(exchange, 200, tokens());
        return;
      }
      default: send(exchange, 404, new JSONObject());
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new ConcurrentHashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
    }
    return values;
  }

  private static String normal(String title) { return title.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim(); }

  private JSONObject show(int episodeId) throws Exception {
    JSONArray shows = catalog.getJSONArray("shows");
    for (int i = 0; i < shows.length(); i++) {
      JSONArray episodes = shows.getJSONObject(i).getJSONArray("episodes");
      for (int e = 0; e < episodes.length(); e++)
        if (episodes.getJSONObject(e).getJSONObject("ids").getInt("trakt") == episodeId) return shows.getJSONObject(i);
    }
    return null;
  }

  private JSONObject find(String list, int id) throws Exception {
    JSONArray items = catalog.getJSONArray(list);
    for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getJSONObject("ids").getInt("trakt") == id) return items.getJSONObject(i);
    return null;
  }

  private JSONObject episode(int id) throws Exception {
    JSONObject show = show(id);
    if (show == null) return null;
    JSONArray episodes = show.getJSONArray("episodes");
    for (int e = 0; e < episodes.length(); e++) if (episodes.getJSONObject(e).getJSONObject("ids").getInt("trakt") == id) return episodes.getJSONObject(e);
    return null;
  }

  private static JSONObject brief(JSONObject media) throws Exception {
    JSONObject copy = new JSONObject(media.toString());
    copy.remove("episodes");
    return copy;
  }

  private synchronized void api(HttpExchange exchange, String path, String rawQuery, String body) throws Exception {
    String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
    // Every api call, search and episode lookups included, needs a live access token here and the
    // trakt-api-key header is never checked, whereas Trakt needs that header and lets search
    // through without a user token.
    if (!accessTokens.containsKey(bearer)) { send(exchange, 401, new JSONObject()); return; }
    Map<String, String> query = query(rawQuery);
    if (path.startsWith("/search/")) {
      String type = path.substring(8), wanted = normal(query.getOrDefault("query", ""));
      JSONArray items = catalog.getJSONArray(type.equals("movie") ? "movies" : "shows"), results = new JSONArray();
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        // Search matches whole normalised titles only, not Trakt's fuzzy search: "The Night Shift:
        // Part 2" and "the night shift part 2" both become "the night shift part 2"; years must
        // equal the catalogue year exactly, with no ranges.
        if (normal(item.getString("title")).equals(wanted) && (!query.containsKey("years") || query.get("years").equals(String.valueOf(item.getInt("year")))))
          results.put(new JSONObject().put("type", type).put("score", 100).put(type, brief(item)));
      }
      send(exchange, 200, results);
    } else if (path.matches("/shows/\\d+/seasons/\\d+/episodes/\\d+")) {
      String[] parts = path.split("/");
      JSONObject show = find("shows", Integer.parseInt(parts[2]));
      JSONArray episodes = show == null ? new JSONArray() : show.getJSONArray("episodes");
      for (int e = 0; e < episodes.length(); e++) {
        JSONObject item = episodes.getJSONObject(e);
        if (item.getInt("season") == Integer.parseInt(parts[4]) && item.getInt("number") == Integer.parseInt(parts[6])) { send(exchange, 200, item); return; }
      }
      send(exchange, 404, new JSONObject());
    } else if (path.startsWith("/scrobble/")) {
      scrobble(exchange, path.substring(10), new JSONObject(body));
    } else if (path.startsWith("/sync/playback/")) {
      String kind = path.endsWith("movies") ? "movie" : "episode";
      JSONArray rows = new JSONArray();
      for (JSONObject row : playback.values()) if (kind.equals(row.getString("type"))) rows.put(row);
      send(exchange, 200, rows);
    } else if (path.startsWith("/sync/history/")) {
      String kind = path.endsWith("movies") ? "movie" : "episode";
      JSONArray rows = new JSONArray();
      for (int i = 0; i < history.length(); i++) if (kind.equals(history.getJSONObject(i).getString("type"))) rows.put(history.get(i));
      send(exchange, 200, rows);
    } else if (path.startsWith("/sync/watchlist/")) {
      String segment = path.endsWith("movies") ? "movies" : "shows", field = segment.equals("movies") ? "movie" : "show";
      // Watchlist rows hold only type and the item, without the rank, id, listed_at and notes that
      // Trakt's rows carry; ids missing from the catalogue are skipped.
      JSONArray ids = catalog.getJSONObject("watchlist").optJSONArray(segment), rows = new JSONArray();
      for (int i = 0; ids != null && i < ids.length(); i++) {
        JSONObject media = find(segment, ids.getInt(i));
        if (media != null) rows.put(new JSONObject().put("type", field).put(field, brief(media)));
      }
      send(exchange, 200, rows);
    } else send(exchange, 404, new JSONObject());
  }

  /** start and pause keep playback progress; stop at 80% or more moves the item to history. */
  private void scrobble(HttpExchange exchange, String action, JSONObject request) throws Exception {
    String kind = request.has("movie") ? "movie" : "episode";
    int id = request.getJSONObject(kind).getJSONObject("ids").getInt("trakt");
    JSONObject media = kind.equals("movie") ? find("movies", id) : episode(id);
    if (media == null || !action.matches("start|pause|stop")) { send(exchange, 404, new JSONObject()); return; }
    double progress = request.optDouble("progress", 0);
    JSONObject row = new JSONObject().put("type", kind).put("progress", progress).put("paused_at", Instant.now().toString()).put(kind, brief(media));
    if (kind.equals("episode")) row.put("show", brief(show(id)));
    String key = kind + ":" + id;
    if (action.equals("stop") && progress >= 80) {
      playback.remove(key);
      row.remove("progress"); row.remove("paused_at");
      history.put(row.put("watched_at", Instant.now().toString()).put("action", "scrobble"));
    } else playback.put(key, row);
    send(exchange, 201, new JSONObject().put("action", action.equals("stop") && progress >= 80 ? "scrobble" : action.equals("stop") ? "pause" : action)
        .put("progress", progress).put(kind, brief(media)));
  }

  private void image(HttpExchange exchange, String path) throws IOException {
    // Only the last path segment names the file, so /wikipedia/commons/a/ab/Poster.jpg serves
    // Poster.jpg from the images folder; the type is image/png for .png and image/jpeg for
    // anything else.
    Path file = imagesRoot.resolve(path.substring(path.lastIndexOf('/') + 1)).normalize();
    if (!file.startsWith(imagesRoot) || !Files.isRegularFile(file)) {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    byte[] bytes = Files.readAllBytes(file);
    exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".png") ? "image/png" : "image/jpeg");
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
