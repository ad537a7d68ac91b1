package tv.veldedor;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class DiagnosticsTest extends AppTestBase {
  @Test public void deviceInfoAnswersThroughTheBridge() throws Exception {
    JSONObject info = (JSONObject) ok("deviceInfo", json());
    assertEquals(BuildConfig.APPLICATION_ID, info.getString("package"));
    assertEquals(35, info.getInt("sdk"));
  }
}
