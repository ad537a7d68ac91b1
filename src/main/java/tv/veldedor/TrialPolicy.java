package tv.veldedor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.webkit.WebView;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The trial and licence guard. The 72-hour trial starts the first time the page is opened; its
 * window and an anchor of wall and elapsed time live in private preferences. Access is an
 * activated licence or the running trial, kept in static state so that the calls without a
 * Context see what the last check with one decided. A process that has not checked yet has no
 * access.
 */
final class TrialPolicy {
  private static final String ENDED = "The 72-hour trial has ended. Open About and choose Buy to activate Prometheus with your Gumroad license key.";
  private static volatile boolean access;

  private TrialPolicy() {}

  private static SharedPreferences preferences(Context c) {
    return c.getSharedPreferences("trial", Context.MODE_PRIVATE);
  }

  /**
   * Decides whether the trial runs now and renews the anchor. A stale anchor (older than the
   * offline grace, or from before a reboot) is renewed from the wall clock only when that clock
   * has not gone back before the last check, so setting the clock back never lengthens the trial.
   */
  private static synchronized boolean trialRunning(Context c) {
    SharedPreferences p = preferences(c);
    long now = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtime();
    long start = p.getLong("start", 0), end = p.getLong("end", 0), last = p.getLong("last", 0);
    long wall = p.getLong("wall", 0), anchor = p.getLong("elapsed", 0);
    if ((elapsed < anchor || elapsed - anchor > TrialClock.OFFLINE_GRACE) && now >= last) { wall = now; anchor = elapsed; }
    if (!TrialClock.allowed(start, end, wall, anchor, elapsed, now, last)) return false;
    p.edit().putLong("wall", TrialClock.trustedNow(wall, anchor, elapsed)).putLong("elapsed", elapsed).putLong("last", now).apply();
    return true;
  }

  private static boolean renew(Context c) {
    access = GumroadActivation.hasAccess(c) || trialRunning(c);
    return access;
  }

  /** Starts the trial on the first opening, renews the state and loads the page. */
  static void open(Activity activity, WebView web, String url) {
    SharedPreferences p = preferences(activity);
    synchronized (TrialPolicy.class) {
      if (!p.contains("start")) {
        long now = System.currentTimeMillis();
        p.edit().putLong("start", now).putLong("end", now + TrialClock.DURATION).putLong("wall", now)
            .putLong("elapsed", SystemClock.elapsedRealtime()).putLong("last", now).apply();
      }
    }
    renew(activity);
    web.loadUrl(url);
  }

  static JSONObject status(Context c) throws Exception {
    boolean activated = GumroadActivation.hasAccess(c), trial = trialRunning(c);
    access = activated || trial;
    return License155.info(c).put("trial", trial).put("trialEnds", preferences(c).getLong("end", 0))
        .put("activated", activated);
  }

  /** Shows the activation screen, or on an activated device the licence release flow. */
  static boolean buy(MainActivity activity) {
    renew(activity);
    activity.runOnUiThread(() -> {
      if (GumroadActivation.hasAccess(activity)) License155.show(activity);
      else { activity.activationScreen = true; GumroadActivation.show(activity); }
    });
    return true;
  }

  static void guard(Context c, String action, JSONObject request) throws IOException {
    if (!renew(c)) throw new IOException(ENDED);
  }

  static void network(JSONObject message) throws IOException {
    if (!access) throw new IOException(ENDED);
  }

  static boolean allowed() { return access; }

  static void ensureActive() throws IOException {
    if (!access) throw new IOException(ENDED);
  }
}
