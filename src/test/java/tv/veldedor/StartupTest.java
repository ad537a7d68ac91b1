package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

public class StartupTest extends AppTestBase {
  @Test public void turningAutomaticOpeningOnAndOffStartsAndStopsTheWakeService() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    ok("startupSettings", json("bootStart", true, "wakeStart", true));
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(WakeService117.class.getName(), started.getComponent().getClassName());
    ok("startupSettings", json("bootStart", false, "wakeStart", false));
    Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
    assertEquals(WakeService117.class.getName(), stopped.getComponent().getClassName());
    JSONObject status = (JSONObject) ok("startupStatus117", json());
    assertEquals("Automatic opening is off.", status.optString("message", status.optString("status")));
  }
}
