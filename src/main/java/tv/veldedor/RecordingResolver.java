/*
 * Turns a scheduled recording's service and item into a playable URL plus the request headers to
 * use with it. Manual and m3u items pass their stored URL through, and xtream builds a live-stream
 * path from the account credentials. Every other service type is handled as a Stalker portal:
 * candidate API endpoints are tried in order, and each runs handshake, profile, optional login and
 * link creation through call. The first URL pulled from a link response wins. One headers object
 * is shared across those steps and carries the bearer token from the handshake into the later
 * calls.
 */
package tv.veldedor;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class RecordingResolver {
  /**
   * URLEncoder does form encoding, where a space becomes "+"; swapping that for %20 keeps the
   * value valid inside path segments. A literal "+" in the input is already encoded as %2B, so
   * only spaces are affected.
   */
  static String enc(String s) throws Exception {
    return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
  }

  static JSONObject call(
      String apiUrl, JSONObject headers, String type, String action, JSONObject params)
      throws Exception {
    // For example, type "stb", action "handshake" and params {token: ""} give
    // "type=stb&action=handshake&JsHttpRequest=1-xml&token=". Extra params follow in the order
    // params.keys() yields them.
    String q = "type=" + enc(type) + "&action=" + enc(action) + "&JsHttpRequest=1-xml";
    for (Iterator<String> i = params.keys(); i.hasNext(); ) {
      String key = i.next();
      q += "&" + enc(key) + "=" + enc(params.optString(key));
    }
    JSONObject r = Net.request(new JSONObject().put("url", apiUrl + "?" + q).put("headers", headers));
    // Only statuses of 400 and above are rejected; anything lower goes on to parse the body, and a
    // missing body throws from getString.
    if (r.optInt("status") >= 400) throw new IOException("Portal connection rejected.");
    JSONObject b = new JSONObject(r.getString("body"));
    // Portal responses usually wrap the payload in a "js" object.
    Object js = b.opt("js");
    return js instanceof JSONObject ? (JSONObject) js : b;
  }

  static JSONObject resolve(JSONObject original) throws Exception {
    JSONObject service = original.getJSONObject("service"), item = original.getJSONObject("item");
    String type = service.getString("type");
    if ("manual".equals(type)) return new JSONObject().put("url", item.getString("url"));
    String base = service.getString("url").replaceAll("/+$", "");
    JSONObject headers =
        new JSONObject().put("User-Agent", service.optString("userAgent", "Wulver/0.5"));
    if ("xtream".equals(type))
      return new JSONObject()
          .put(
              "url",
              base
                  + "/live/"
                  + enc(service.getString("username"))
                  + "/"
                  + enc(service.getString("password"))
                  + "/"
                  + enc(item.getString("remoteId"))
                  + "."
                  + service.optString("output", "ts"))
          .put("headers", headers);
    if ("m3u".equals(type))
      return new JSONObject().put("url", item.getString("url")).put("headers", item.optJSONObject("headers"));

    // Any other service type is treated as a Stalker portal; try the usual API endpoint locations.
    URI u = new URI(base);
    String p = u.getPath().replaceAll("/+$", "");
    List<String> endpoints = new ArrayList<>();
    String origin = u.getScheme() + "://" + u.getRawAuthority();
    if (p.endsWith(".php")) endpoints.add(origin + p);
    else {
      String root = p.replaceAll("/c$|/server$", "");
      endpoints.add(origin + root + "/portal.php");
      endpoints.add(origin + root + "/server/load.php");
      if (root.isEmpty()) {
        endpoints.add(origin + "/stalker_portal/server/load.php");
        endpoints.add(origin + "/stalker_portal/portal.php");
      }
    }
    // The User-Agent set for xtream is overwritten here. A missing mac is sent as an empty value
    // in the cookie.
    headers
        .put("User-Agent", service.optString("userAgent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 MAG250 stbapp ver: 2 rev: 250 Safari/533.3"))
        .put("X-User-Agent", "Model: MAG250; Link: Ethernet")
        .put(
            "Cookie",
            "mac="
                + enc(service.optString("mac"))
                + "; stb_lang=en; timezone="
                + enc(service.optString("timezone", "America/New_York")));
    // Any exception in any step moves on to the next endpoint, with the headers object carried
    // over.
    for (String endpoint : endpoints)
      try {
        // Removing the token before the handshake call is built means a new endpoint's handshake
        // never carries the previous endpoint's bearer token.
        headers.remove("Authorization");
        headers.put(
            "Authorization",
            "Bearer "
                + call(endpoint, headers, "stb", "handshake", new JSONObject().put("token", ""))
                    .getString("token"));
        // Only the profile call's success matters; its response is discarded.
        call(
            endpoint,
            headers,
            "stb",
            "get_profile",
            new JSONObject()
                .put("stb_type", "MAG250")
                .put("hd", "1")
                .put("image_version", "218")
                .put("auth_second_step", "1")
                .put("not_valid_token", "0")
                .put("sn", service.optString("serial"))
                .put("device_id", service.optString("deviceId"))
                .put("device_id2", service.optString("deviceId2"))
                .put("signature", service.optString("signature")));
        // The login step runs only when the service has a non-empty username.
        if (!service.optString("username").isEmpty())
          call(
              endpoint,
              headers,
              "stb",
              "do_auth",
              new JSONObject()
                  .put("login", service.optString("username"))
                  .put("password", service.optString("password")));
        String cmd =
            call(
                    endpoint,
                    headers,
                    "itv",
                    "create_link",
                    new JSONObject()
                        .put("cmd", item.optString("url"))
                        .put("series", "")
                        .put("forced_storage", "0")
                        .put("disable_ad", "0")
                        .put("download", "0"))
                .getString("cmd");
        // The first http or https run that ends at whitespace or a quote is taken, so any text
        // around the URL in cmd is dropped.
        Matcher m = Pattern.compile("https?://[^\\s\"']+").matcher(cmd);
        if (!m.find()) throw new IOException("No playable recording URL.");
        String resolved = m.group();
        URI ru = new URI(resolved);
        // Portal credentials are only sent back to the portal's own origin.
        if (!Objects.equals(ru.getScheme(), u.getScheme())
            || !Objects.equals(ru.getRawAuthority(), u.getRawAuthority()))
          headers = new JSONObject().put("User-Agent", headers.optString("User-Agent"));
        return new JSONObject().put("url", resolved).put("headers", headers);
      } catch (Exception ignored) {}
    // Reached when every endpoint failed or none was built; the individual causes are discarded.
    throw new IOException("Could not resolve the scheduled Stalker stream. Check service authorization.");
  }
}
