/*
 * Checks the diagnostic bridge calls: deviceInfo reports the app package and SDK level, health
 * answers after a screen stage is set, and labExport saves a report but refuses an overlong text.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DiagnosticsTest extends AppTestBase {
  @Test public void deviceInfoAnswersThroughTheBridge() throws Exception {
    JSONObject info = (JSONObject) ok("deviceInfo", json());
    assertEquals(BuildConfig.APPLICATION_ID, info.getString("package"));
    assertEquals(35, info.getInt("sdk"));
  }

  @Test public void healthReportsTheScreenStageAndAReportIsSaved() throws Exception {
    ok("screenStage", json("screen", "live", "stage", "navigation"));
    JSONObject health = (JSONObject) ok("health", json());
    assertEquals("", health.getString("message"));
    assertTrue(health.has("recentMainProcessExits"));
    // The report is saved to Downloads, so the provider must be registered before labExport.
    Robolectric.setupContentProvider(DownloadsStandIn.class, "media");
    assertTrue(((JSONObject) ok("labExport", json("text", "report"))).getString("message").startsWith("Saved Prometheus-Diagnostics-"));
    // A text of 100,001 characters is refused as too large.
    assertTrue(refused("labExport", json("text", "x".repeat(100_001))).contains("too large"));
  }
}
