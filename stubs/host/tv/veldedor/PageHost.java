/*
 * Stand-in for the device's WebView page, which runs no JavaScript under Robolectric (this
 * machine's Android host): it takes the page's side of the bridge. Calls go to the real
 * MainActivity.Bridge; what the native side hands evaluateJavascript is kept, and the replies
 * (window.nativeReply, window.nativeReplyChunk) and events (window.nativeEvent) are read from it.
 * Used by the start command and by the tests.
 */
package tv.veldedor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.shadows.ShadowLooper;
import tv.veldedor.keystore.AndroidKeyStoreProvider;

public final class PageHost {
  private static final Pattern CALL = Pattern.compile("^window\\.(nativeReply|nativeReplyChunk|nativeEvent)\\((.*)\\);$", Pattern.DOTALL);

  /** A WebView that keeps every script it is given and answers the page's functions. */
  public static final class Page extends WebView {
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    /** What window.CDApp.back() answers: true when the page closed something of its own. */
    public volatile boolean pageClosesOnBack;

    public Page(Context context) { super(context); }

    /** A device's WebView scales page units by the display density; Robolectric's reports 0. */
    @SuppressWarnings("deprecation")
    @Override public float getScale() { return getResources().getDisplayMetrics().density; }

    @Override public void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      String value = script.equals("window.CDApp.back()") ? String.valueOf(pageClosesOnBack) : "null";
      if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
    }
  }

  public final MainActivity activity;
  public final Page page;
  /** Set by the start: while the host waits, the app's clock follows real time, as on a device. */
  public boolean realTime;
  private long clock = System.currentTimeMillis();
  /** Run at every step of the wait (the start plays the device's part there). */
  public Runnable device = () -> {};
  private int next, read;
  private final List<JSONObject> replies = new ArrayList<>(), events = new ArrayList<>();
  /** Every reply and event, in the order the page received them. */
  public final List<JSONObject> received = new ArrayList<>();
  private final StringBuilder chunks = new StringBuilder();

  /** Puts the recording page in place of the activity's WebView. */
  public PageHost(MainActivity activity) {
    this.activity = activity;
    page = new Page(activity);
    activity.web = page;
  }

  /** Every view of a type under root, in layout order; the page's own views are left to it. */
  public static <T extends android.view.View> List<T> views(android.view.View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (root instanceof WebView) return found;
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof android.view.ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
    return found;
  }

  /** Installs what the device would have: the Android Keystore. */
  public static void installDevice() { AndroidKeyStoreProvider.install(); }

  /** Sends one bridge call and runs the main looper and the workers until its reply comes; null if none came in time. */
  public JSONObject call(String method, JSONObject payload, long timeoutMs) {
    String id = "c" + (++next);
    activity.new Bridge().call(id, method, payload.toString());
    JSONObject[] reply = new JSONObject[1];
    until(() -> (reply[0] = reply(id)) != null, timeoutMs);
    return reply[0];
  }

  /** Runs the main looper (and lets the workers run) until the condition holds or the time is up. */
  public boolean until(BooleanSupplier condition, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      long now = System.currentTimeMillis();
      ShadowLooper.idleMainLooper(realTime ? now - clock : 0, TimeUnit.MILLISECONDS);
      clock = now;
      device.run();
      drain();
      if (condition.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }
  }

  /** The reply to a call id, once it has come. */
  public JSONObject reply(String id) {
    for (JSONObject reply : replies) if (id.equals(reply.optString("id"))) return reply;
    return null;
  }

  /** Every event the page has been sent so far, as {event, data}. */
  public List<JSONObject> events() { drain(); return events; }

  /** The data of the last event with this name, or null. */
  public JSONObject event(String name) {
    JSONObject found = null;
    for (JSONObject event : events()) if (name.equals(event.optString("event"))) found = event.optJSONObject("data");
    return found;
  }

  /** Reads the scripts not read yet into the replies and events. */
  private synchronized void drain() {
    while (read < page.scripts.size()) {
      Matcher m = CALL.matcher(page.scripts.get(read++));
      if (!m.matches()) continue;
      try {
        JSONArray args = new JSONArray("[" + m.group(2) + "]");
        JSONObject item;
        if (m.group(1).equals("nativeEvent")) {
          item = new JSONObject().put("event", args.getString(0)).put("data", args.opt(1));
          events.add(item);
        } else {
          String result;
          if (m.group(1).equals("nativeReplyChunk")) {
            chunks.append(args.getString(1));
            if (!args.getBoolean(2)) continue;
            result = chunks.toString(); chunks.setLength(0);
          } else result = args.get(1).toString();
          item = new JSONObject((JSONObject) new JSONTokener(result).nextValue(), new String[] {"ok", "value", "error"}).put("id", args.getString(0));
          replies.add(item);
        }
        received.add(item);
      } catch (Exception e) {
        throw new IllegalStateException("Unreadable page script: " + page.scripts.get(read - 1), e);
      }
    }
  }
}
