/*
 * Opens the app automatically after boot and when the screen turns on. The web UI's settings are
 * handled in handle and kept in "startup" preferences. Boot and screen broadcasts arrive through
 * boot and wake, which start the foreground WakeService117 and call schedule to post one delayed
 * launch on the main looper. The launch runs only if StartupPolicy allows it, then records the
 * attempt and cycle flags and starts MainActivity with a resume extra, which newIntent passes to
 * the page script. The status text shown to the user lives in "status117".
 */
package tv.veldedor;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;

public final class Startup {

  /**
   * The handler and the single pending runnable are static, so schedule, wake and the runnable
   * share one outstanding launch.
   */
  private static final Handler UI = new Handler(Looper.getMainLooper());
  private static Runnable pending;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("startup", Context.MODE_PRIVATE);
  }

  /**
   * handle always writes "boot" and "wake" together, so either flag means automatic opening is on.
   */
  static boolean enabled(Context context) {
    return prefs(context).getBoolean("boot", false)
        || prefs(context).getBoolean("wake", false);
  }

  /**
   * Before API 29, overlay permission is treated as already granted.
   */
  static boolean overlay(Context context) {
    return Build.VERSION.SDK_INT < 29 || Settings.canDrawOverlays(context);
  }

  static void message(Context context, String text) {
    prefs(context).edit().putString("status117", text).apply();
  }

  public static boolean handles(String type) {
    return "startupSettings".equals(type)
        || "startupStatus117".equals(type)
        || "startupAck117".equals(type)
        || "startupPermission117".equals(type);
  }

  public static Object handle(MainActivity activity, String type, JSONObject payload)
      throws Exception {
    if ("startupSettings".equals(type)) {
      // Either checkbox turns on both flags.
      boolean enabled = payload.optBoolean("bootStart") || payload.optBoolean("wakeStart");
      prefs(activity).edit()
          .putBoolean("boot", enabled)
          .putBoolean("wake", enabled)
          .commit();
      if (enabled) {
        if (overlay(activity)) {
          start(activity);
        } else {
          message(activity, "Permission needed: allow Prometheus to open over other apps.");
        }
      } else {
        activity.stopService(new Intent(activity, WakeService117.class));
        message(activity, "Automatic opening is off.");
      }
      return true;
    }
    // Clears the resume flag set by the launch and by newIntent once the page has handled it.
    if ("startupAck117".equals(type)) {
      prefs(activity).edit()
          .putBoolean("resume117", false)
          .putString("status117", "Last live channel resume handled.")
          .apply();
      return true;
    }
    if ("startupPermission117".equals(type)) {
      activity.startActivity(new Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + activity.getPackageName())));
      return true;
    }

    // Any other handled type gets status. While enabled without overlay permission, the permission
    // prompt replaces the stored status text.
    return new JSONObject()
        .put("enabled", enabled(activity))
        .put("overlayGranted", overlay(activity))
        .put("listenerRunning", prefs(activity).getBoolean("running117", false))
        .put("resumePending", prefs(activity).getBoolean("resume117", false))
        .put("message", !enabled(activity) || overlay(activity)
            ? prefs(activity).getString("status117", "Automatic opening is off.")
            : "Permission needed: allow Prometheus to open over other apps.");
  }

  static void start(Context context) {
    try {
      // A failure to start the service is recorded as status text instead of being thrown.
      context.startForegroundService(new Intent(context, WakeService117.class));
    } catch (Exception error) {
      message(context, "Android blocked the wake listener. Open Prometheus and check power-on setup.");
    }
  }

  public static void ensure(MainActivity activity) {
    if (enabled(activity) && overlay(activity)) {
      start(activity);
    }
  }

  public static void boot(Context context, Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
        && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      return;
    }
    // A package replacement only restarts the service, while boot also resets the cycle and
    // schedules a launch.
    if (enabled(context)) {
      start(context);
      if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
        prefs(context).edit().putBoolean("cycle117", false).apply();
        schedule(context);
      }
    }
  }

  public static void wake(Context context, Intent intent) {
    if (intent == null || !enabled(context)) {
      return;
    }
    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
      // Screen off ends the current cycle so the next screen-on can launch again, and it cancels
      // any launch still waiting.
      prefs(context).edit().putBoolean("cycle117", false).apply();
      if (pending != null) {
        UI.removeCallbacks(pending);
      }
    } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())
        || Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
      schedule(context);
    }
  }

  /**
   * Any earlier waiting launch is replaced, so a burst of SCREEN_ON and USER_PRESENT broadcasts
   * within 1600 ms collapses into a single attempt.
   */
  static void schedule(Context context) {
    Context appContext = context.getApplicationContext();
    if (pending != null) {
      UI.removeCallbacks(pending);
    }
    pending = new Runnable() {
      @Override
      public void run() {
        pending = null;
        try {
          PowerManager power = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
          KeyguardManager keyguard = (KeyguardManager)
              appContext.getSystemService(Context.KEYGUARD_SERVICE);
          SharedPreferences preferences = prefs(appContext);
          // elapsedRealtime counts from boot, including sleep, and is compared with the stored
          // attempt117 time.
          long now = SystemClock.elapsedRealtime();
          boolean allowed = StartupPolicy.canLaunch(
              enabled(appContext),
              overlay(appContext),
              power != null && power.isInteractive(),
              keyguard != null && keyguard.isKeyguardLocked(),
              preferences.getBoolean("cycle117", false),
              now,
              preferences.getLong("attempt117", 0)
          );
          if (!allowed) {
            return;
          }
          // commit writes synchronously before startActivity. cycle117 = true blocks further
          // launches until the screen turns off or the device boots.
          preferences.edit()
              .putLong("attempt117", now)
              .putBoolean("cycle117", true)
              .putBoolean("resume117", true)
              .putString("status117", "Automatic opening requested; waiting for the app.")
              .commit();
          // NEW_TASK is required when starting from an application context. SINGLE_TOP with
          // CLEAR_TOP reuses an existing MainActivity, which then receives the intent through
          // newIntent.
          Intent launch = new Intent(appContext, MainActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                  | Intent.FLAG_ACTIVITY_CLEAR_TOP)
              .putExtra("resumeLive117", true);
          appContext.startActivity(launch);
        } catch (Exception error) {
          message(appContext, "Android blocked automatic opening. Check power-on setup and the device's permissions.");
        }
      }
    };
    UI.postDelayed(pending, 1600);
  }

  public static void newIntent(MainActivity activity, Intent intent) {
    if (intent != null && intent.getBooleanExtra("resumeLive117", false)
        && activity.web != null) {
      prefs(activity).edit().putBoolean("resume117", true).apply();
      // The script checks that the function exists, so a page without it ignores the call.
      activity.web.evaluateJavascript(
          "window.runPowerResume117&&window.runPowerResume117()", null);
    }
  }
}
