/*
 * Downloads a guide over HTTP into app storage as a resumable transfer, keyed by a SHA-256
 * identity built from the request's URL, cache key and headers. open holds a per-identity lock and
 * reads the JSON metadata kept beside the ".part" file. It then reuses a complete file, resumes
 * with a Range request guarded by If-Range, or starts over, and streams the body to disk. Metadata
 * is rewritten through a temporary file and rename. connect follows redirects itself and filters
 * headers, and fileResponse wraps the saved file, unwrapping gzip or deflate, in a Net.Response
 * whose SavedConnection replays the recorded headers.
 */
package tv.veldedor;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

final class GuideDownload {
  /**
   * Limit of 512 MiB, checked against the declared length and against every byte written,
   * including a resumed prefix.
   */
  static final long MAX_BYTES = 512L * 1024 * 1024;
  /**
   * Seven days: older metadata resets a transfer, and other identities' files untouched this long
   * are deleted on each open.
   */
  static final long KEEP_MS = 7L * 24L * 60L * 60L * 1000L;
  /**
   * Ten-minute budget for a whole open call, measured from started across both attempts and
   * checked on every read.
   */
  static final long MAX_TIME = 10L * 60L * 1000L;
  /**
   * Matches values such as "bytes 100-199/500"; the total may be "*" when unknown, which open
   * turns into length -1.
   */
  static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)", Pattern.CASE_INSENSITIVE);
  /**
   * One monitor per identity, held for the life of the process; entries are never removed.
   */
  static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

  /**
   * putIfAbsent gives every concurrent caller for a key the same object: the first stored object
   * wins and later fresh ones are dropped.
   */
  static Object lock(String key) {
    Object fresh = new Object();
    Object existing = locks.putIfAbsent(key, fresh);
    return existing == null ? fresh : existing;
  }

  /**
   * Requests that differ only in If-None-Match or If-Modified-Since get the same identity and so
   * share a saved transfer. Names are lowercased into a TreeMap, which sorts them, so header order
   * and case do not change the hash.
   */
  static String identity(JSONObject request) throws Exception {
    TreeMap<String, String> headers = new TreeMap<>();
    JSONObject recorded = request.optJSONObject("headers");
    if (recorded != null) for (Iterator<String> names = recorded.keys(); names.hasNext();) {
      String name = names.next();
      if (!name.equalsIgnoreCase("If-None-Match") && !name.equalsIgnoreCase("If-Modified-Since")) headers.put(name.toLowerCase(java.util.Locale.ROOT), recorded.optString(name));
    }
    JSONObject canonical = new JSONObject(headers);
    byte[] digest = MessageDigest.getInstance("SHA-256").digest((request.getString("url") + "\n" + request.optString("cacheKey") + "\n" + canonical).getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    // The 32 digest bytes become 64 lowercase hex characters; masking with 0xff stops sign
    // extension, so byte -1 prints as "ff".
    for (byte item : digest) out.append(String.format(java.util.Locale.ROOT, "%02x", item & 0xff));
    return out.toString();
  }

  static File directory(Context context) throws IOException {
    // mkdirs failing is an error only if the directory still does not exist afterwards.
    File result = new File(context.getFilesDir(), "guide-transfers152");
    if (!result.isDirectory() && !result.mkdirs()) throw new IOException("Could not create guide download storage.");
    return result;
  }

  /**
   * Any failure, a missing file included, or content over 32768 bytes yields an empty object,
   * which open treats as no saved state.
   */
  static JSONObject read(File file) {
    try (InputStream input = new java.io.FileInputStream(file); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      for (int read; (read = input.read(buffer)) != -1;) {
        bytes.write(buffer, 0, read);
        if (bytes.size() > 32768) return new JSONObject();
      }
      return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  /**
   * Writes and syncs a sibling ".new" file before renaming it over the target, so an interrupted
   * write does not leave partial metadata in place. If the rename fails, the temporary file is
   * removed.
   */
  static void write(File file, JSONObject value) throws IOException {
    File next = new File(file.getPath() + ".new");
    try (FileOutputStream output = new FileOutputStream(next)) {
      output.write(value.toString().getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
    if (!next.renameTo(file)) {
      next.delete(); throw new IOException("Could not save guide download progress.");
    }
  }

  /**
   * Weak ETags (prefix "W/") are not used for If-Range, so Last-Modified is the fallback, and only
   * when it parsed as a date. An empty result disables resuming.
   */
  static String validator(JSONObject state) {
    String etag = state.optString("etag");
    if (!etag.isEmpty() && !etag.startsWith("W/")) return etag;
    return state.optBoolean("validModified") ? state.optString("modified") : "";
  }

  /**
   * Only these four headers are kept, under lowercase names that match the metadata keys
   * SavedConnection looks up.
   */
  static Map<String, String> responseHeaders(HttpURLConnection connection) {
    Map<String, String> result = new HashMap<>();
    for (String name : new String[] { "ETag", "Last-Modified", "Content-Encoding", "Content-Type" }) {
      String value = connection.getHeaderField(name);
      if (value != null) result.put(name.toLowerCase(java.util.Locale.ROOT), value);
    }
    return result;
  }

  static boolean sameOrigin(URL first, URL second) {
    int firstPort = first.getPort() < 0 ? first.getDefaultPort() : first.getPort();
    int secondPort = second.getPort() < 0 ? second.getDefaultPort() : second.getPort();
    return first.getProtocol().equalsIgnoreCase(second.getProtocol()) && first.getHost().equalsIgnoreCase(second.getHost()) && firstPort == secondPort;
  }

  /**
   * Redirects are followed here rather than by the connection so each hop is re-checked for
   * scheme, user-info, an https-to-http downgrade and which headers may be forwarded.
   */
  static HttpURLConnection connect(JSONObject request, JSONObject headers, long offset, String validator, boolean validatorLost) throws Exception {
    URL original = new URL(request.getString("url"));
    URL url = original;
    for (int redirect = 0; redirect <= 6; redirect++) {
      if ((!url.getProtocol().equals("https") && !url.getProtocol().equals("http")) || url.getUserInfo() != null) throw new IOException("Invalid guide URL. Use HTTP or HTTPS without embedded user-info.");
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setUseCaches(false); connection.setConnectTimeout(20000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("User-Agent", "PrometheusPlayer/1.0.52");
      for (Iterator<String> names = headers.keys(); names.hasNext();) {
        String name = names.next(), value = headers.optString(name);
        // A CR or LF would split the header into extra lines, so the request is rejected outright.
        if (name.contains("\r") || name.contains("\n") || value.contains("\r") || value.contains("\n")) throw new IOException("Invalid guide request header.");
        // Credentials are only forwarded to the original origin across redirects.
        if (name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("Range") || name.equalsIgnoreCase("If-Range") || name.equalsIgnoreCase("Accept-Encoding") || ((offset > 0 || validatorLost) && (name.equalsIgnoreCase("If-None-Match") || name.equalsIgnoreCase("If-Modified-Since"))) || ((name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Cookie")) && !sameOrigin(original, url)) || value.isEmpty()) continue;
        // Only headers this method does not control reach here; conditional headers are skipped
        // when resuming or after a lost validator, and empty values are skipped.
        connection.setRequestProperty(name, value);
      }
      // Identity encoding keeps byte offsets in the saved file aligned with the server's
      // representation, so later Range requests stay meaningful.
      connection.setRequestProperty("Accept-Encoding", "identity");
      // With offset 1000 this sends "Range: bytes=1000-"; If-Range lets the server answer 200 with
      // the full body if the validator no longer matches.
      if (offset > 0) { connection.setRequestProperty("Range", "bytes=" + offset + "-"); connection.setRequestProperty("If-Range", validator); }
      try {
        int code = connection.getResponseCode();
        // Every non-redirect status, including errors and 304, goes back to the caller to
        // interpret.
        if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) return connection;
        String location = connection.getHeaderField("Location"); connection.disconnect();
        if (location == null || redirect == 6) throw new IOException("Invalid or excessive guide redirects.");
        // A relative Location resolves against the current URL.
        URL target = new URL(url, location);
        // Upgrading from http to https is allowed; only the reverse is refused.
        if (url.getProtocol().equals("https") && target.getProtocol().equals("http")) throw new IOException("Guide redirected to insecure HTTP.");
        url = target;
      } catch (Exception failure) { connection.disconnect(); throw failure; }
    }
    throw new IOException("Guide redirect limit reached.");
  }

  static void progress(Context context, JSONObject request, String stage, long received, long total, long resumed) {
    // Progress events reach only a MainActivity, and any failure while building or sending one is
    // ignored.
    try { if (context instanceof MainActivity) ((MainActivity) context).event("guideTransfer152", new JSONObject().put("key", request.optString("cacheKey")).put("stage", stage).put("receivedBytes", received).put("totalBytes", total).put("resumedBytes", resumed)); } catch (Exception ignored) {}
  }

  static Net.Response fileResponse(JSONObject request, File file, JSONObject metadata) throws Exception {
    // Peeks at two bytes and pushes them back in reverse order, so the body still starts at byte
    // zero; for a one-byte file second is -1 and only first is pushed back.
    PushbackInputStream preview = new PushbackInputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(file), 65536), 2); int first = preview.read(); int second = preview.read(); if (second >= 0) preview.unread(second); if (first >= 0) preview.unread(first);
    try {
      // Gzip is recognised by its magic bytes; deflate only by the recorded encoding.
      InputStream body = first == 0x1f && second == 0x8b ? new GZIPInputStream(preview, 65536) : "deflate".equalsIgnoreCase(metadata.optString("content-encoding")) ? new InflaterInputStream(preview) : preview;
      // Status 200 is reported because the stream carries the whole saved body, even when it was
      // assembled from a resume.
      return new Net.Response(new SavedConnection(new URL(request.getString("url")), metadata), body, 200);
    } catch (Exception failure) { preview.close(); throw failure; }
  }

  static Net.Response open(Context context, JSONObject request) throws Exception {
    if (context == null) throw new IOException("Guide download storage is unavailable.");
    // The identity names both files and the lock, so opens for the same request run one at a time
    // while different requests proceed in parallel.
    String id = identity(request); synchronized (lock(id)) {
      File directory = directory(context); File part = new File(directory, id + ".part"), meta = new File(directory, id + ".json");
      JSONObject state = read(meta), canonical = null; long now = System.currentTimeMillis();
      // Files whose names start with this id are skipped regardless of age.
      File[] children = directory.listFiles(); if (children != null) for (File child : children) if (!child.getName().startsWith(id) && now - child.lastModified() > KEEP_MS) child.delete();
      // A missing "at" defaults to now, so empty state never counts as stale.
      if (request.optBoolean("restartDownload152") || now - state.optLong("at", now) > KEEP_MS) { part.delete(); meta.delete(); state = new JSONObject(); }
      long offset = part.isFile() ? part.length() : 0;
      // A finished file is served again without the network when its size matches the recorded
      // length. parseAttempts is set to 1 on completion, so this path runs once (1 becomes 2) and
      // the next open discards the file.
      if (state.optBoolean("complete") && offset > 0 && offset == state.optLong("length", -1) && state.optInt("parseAttempts", 0) < 2) { state.put("parseAttempts", state.optInt("parseAttempts", 0) + 1); write(meta, state); progress(context, request, "Processing saved download", offset, offset, 0); return fileResponse(request, part, state); }
      // Complete but mismatched or already reused files are dropped so a fresh transfer follows.
      if (state.optBoolean("complete")) { part.delete(); meta.delete(); state = new JSONObject(); offset = 0; }
      // A partial file is resumed only with a strong validator from an initialized transfer.
      String validator = validator(state); if (offset <= 0 || validator.isEmpty() || !state.optBoolean("initialized")) offset = 0;
      // started is shared by both attempts, so MAX_TIME bounds the entire call.
      JSONObject baseline = request.optJSONObject("headers"); if (baseline == null) baseline = new JSONObject(); boolean validatorLost = false; long started = System.currentTimeMillis();
      // A second attempt runs only after a resume is rejected, and always from offset zero with
      // conditional headers stripped.
      for (int attempt = 0; attempt < 2; attempt++) {
        HttpURLConnection connection = connect(request, baseline, offset, validator, validatorLost); int code = connection.getResponseCode(); Map<String, String> response = responseHeaders(connection);
        // A 304 returns an empty body with the live response headers and leaves the saved files
        // untouched.
        if (code == 304) { connection.disconnect(); return new Net.Response(new SavedConnection(new URL(request.getString("url")), new JSONObject(response)), new ByteArrayInputStream(new byte[0]), 304); }
        // A 200 after a range request means the full body is coming, so it is written from
        // scratch.
        boolean append = offset > 0 && code == 206; long length = -1;
        if (append) {
          Matcher match = RANGE.matcher(String.valueOf(connection.getHeaderField("Content-Range"))); boolean validRange = match.matches();
          // With offset 1000, "bytes 1000-4999/5000" and Content-Length 4000 pass; "bytes
          // 0-4999/5000" fails because the first byte must equal the offset.
          if (validRange) { long first = Long.parseLong(match.group(1)), last = Long.parseLong(match.group(2)); length = match.group(3).equals("*") ? -1 : Long.parseLong(match.group(3)); validRange = first == offset && last >= first && (length < 0 || last < length); long declared = connection.getContentLengthLong(); if (declared >= 0 && declared != last - first + 1) validRange = false; }
          // The total must match what was recorded and the encoding must be unchanged, or the
          // appended bytes would not continue the same representation.
          if (state.optLong("total", -1) > 0 && length > 0 && state.optLong("total") != length) validRange = false; if (!state.optString("content-encoding").equals(response.getOrDefault("content-encoding", ""))) validRange = false;
          String responseTag = response.get("etag"), responseModified = response.get("last-modified"); if (!state.optString("etag").isEmpty() && responseTag != null && !state.optString("etag").equals(responseTag)) validRange = false;
          if (state.optBoolean("validModified") && responseModified != null && !state.optString("modified").equals(responseModified)) validRange = false;
          // A rejected resume drops the validator and retries once from zero.
          if (!validRange) { connection.disconnect(); validatorLost = true; offset = 0; validator = ""; continue; }
        } else if (offset > 0 && code == 416) { connection.disconnect(); validatorLost = true; offset = 0; validator = ""; continue; }
        else if (code != 200) { connection.disconnect(); throw new IOException("Guide server returned HTTP " + code + ". Saved download retained."); }
        // For a full response the total is Content-Length, or -1 when unknown, which skips the
        // completeness check below.
        if (!append) { offset = 0; length = connection.getContentLengthLong(); }
        if (length > MAX_BYTES) { connection.disconnect(); throw new IOException("Guide download exceeds the device storage limit. Previous guide retained."); }
        // When appending, missing validator headers fall back to the stored ones; validModified is
        // set only if Last-Modified parses as a date or was already valid.
        canonical = new JSONObject().put("initialized", true).put("complete", false).put("at", System.currentTimeMillis()).put("etag", response.getOrDefault("etag", append ? state.optString("etag") : "")).put("modified", response.getOrDefault("last-modified", append ? state.optString("modified") : "")).put("validModified", connection.getHeaderFieldDate("Last-Modified", 0) > 0 || (append && state.optBoolean("validModified"))).put("total", length);
        // Copies the lowercase response headers in, so content-type and content-encoding are
        // recorded for SavedConnection and the encoding check on a later resume.
        for (Map.Entry<String, String> item : response.entrySet()) canonical.put(item.getKey(), item.getValue());
        progress(context, request, append ? "Resuming download" : "Downloading guide", offset, length, offset);
        // append false truncates the part file before writing.
        try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part, append)) {
          // Metadata with complete false is saved before any byte arrives, so an interrupted
          // transfer is still marked initialized and can be resumed.
          write(meta, canonical); byte[] buffer = new byte[65536]; long received = offset, lastProgress = 0;
          try { for (int read; (read = input.read(buffer)) != -1;) {
            if (Thread.currentThread().isInterrupted() || System.currentTimeMillis() - started > MAX_TIME) throw new IOException("Guide transfer timed out; downloaded bytes kept for retry.");
            // received includes the resumed prefix, so the limit covers the whole file.
            output.write(buffer, 0, read); received += read; if (received > MAX_BYTES) throw new IOException("Guide download storage limit reached.");
            // Progress events are sent at most every two seconds.
            long current = System.currentTimeMillis(); if (current - lastProgress >= 2000L) { progress(context, request, append ? "Resuming download" : "Downloading guide", received, length, offset); lastProgress = current; }
          } output.getFD().sync(); }
          catch (Exception failure) { try { output.getFD().sync(); } catch (Exception ignored) {} throw failure; }
          // A short body of known length fails, but the bytes stay and the metadata still says
          // incomplete, so the next open resumes.
          if (length >= 0 && received != length) throw new EOFException("Guide transfer incomplete; downloaded bytes kept for retry.");
          // parseAttempts starts at 1, allowing one later open to serve this file again.
          canonical.put("complete", true).put("length", received).put("parseAttempts", 1); write(meta, canonical);
        } catch (IOException failure) { throw new IOException("Guide transfer interrupted. Saved bytes kept; refresh again to resume when supported.", failure); }
        finally { connection.disconnect(); }
        break;
      }
      if (canonical == null) throw new IOException("Guide changed or resume response was invalid. Retry a fresh download; previous guide retained.");
      // Reports the final size, then serves the saved file.
      long received = canonical.optLong("length"); progress(context, request, "Processing downloaded guide", received, received, offset); return fileResponse(request, part, canonical);
    }
  }

  /**
   * Deletes both files under the identity's lock, so this cannot interleave with an open of the
   * same request; errors are ignored.
   */
  static void completed(Context context, JSONObject request) { try { String id = identity(request); synchronized (lock(id)) { File directory = directory(context); new File(directory, id + ".part").delete(); new File(directory, id + ".json").delete(); } } catch (Exception ignored) {} }

  // Serves the response headers recorded alongside a saved download.
  static final class SavedConnection extends HttpURLConnection {
    final JSONObject headers;
    SavedConnection(URL location, JSONObject headers) { super(location); this.headers = headers; }
    public void connect() {}
    public void disconnect() {}
    public boolean usingProxy() { return false; }
    /**
     * Looks up the lowercase name first; for last-modified the fallback is the stored "modified"
     * value. Empty values count as absent and return null.
     */
    public String getHeaderField(String name) { if (name == null) return null; String lower = name.toLowerCase(java.util.Locale.ROOT); String value = headers.optString(lower, ""); if (value.isEmpty()) value = headers.optString(lower.equals("etag") ? "etag" : lower.equals("last-modified") ? "modified" : lower, ""); return value.isEmpty() ? null : value; }
  }
}
