/*
 * Checks automatic opening. The startup settings start or stop WakeService117, and a boot or
 * screen-on broadcast leads to a launch of MainActivity that asks to resume live playback. Each
 * test first allows drawing over other apps.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

public class StartupTest extends AppTestBase {
  @Test public void turningAutomaticOpeningOnAndOffStartsAndStopsTheWakeService() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    ok("startupSettings", json("bootStart", true, "wakeStart", true));
    // Turning both options on starts the wake service.
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(WakeService117.class.getName(), started.getComponent().getClassName());
    ok("startupSettings", json("bootStart", false, "wakeStart", false));
    // Turning both off stops that same service.
    Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
    assertEquals(WakeService117.class.getName(), stopped.getComponent().getClassName());
    JSONObject status = (JSONObject) ok("startupStatus117", json());
    // Reads message, or status when message is absent.
    assertEquals("Automatic opening is off.", status.optString("message", status.optString("status")));
  }

  @Test public void bootAndScreenOnOpenThePlayer() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    ok("startupSettings", json("bootStart", true, "wakeStart", true));
    // Drains the services queued by the settings call, so the next check sees only the one boot
    // starts.
    while (shadowOf(activity.getApplication()).getNextStartedService() != null) { }
    new StartupReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(WakeService117.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    // Two seconds of looper time let the service launch the activity.
    org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    // The launch intent carries resumeLive117 set to true.
    assertTrue(launch.getBooleanExtra("resumeLive117", false));
    // The screen turning on asks again, once the last attempt is far enough back.
    org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(5));
    // Clears the stored cycle117 flag before the broadcast, alongside the five-minute clock
    // advance.
    activity.getSharedPreferences("startup", 0).edit().putBoolean("cycle117", false).commit();
    activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    // Screen-on leads to another launch of MainActivity.
    assertEquals(MainActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }
}
