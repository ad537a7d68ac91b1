package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class TrialPolicyTest extends AppTestBase {
  private void trialStartedAgo(long hours) {
    long start = System.currentTimeMillis() - hours * 3_600_000L;
    activity.getSharedPreferences("trial", 0).edit().putLong("start", start).putLong("end", start + TrialClock.DURATION).commit();
  }

  @Test public void aNewInstallationRunsTheTrial() throws Exception {
    ok("load", json());
    JSONObject status = (JSONObject) ok("trialStatus", json());
    assertTrue(status.getBoolean("trial"));
    assertFalse(status.getBoolean("activated"));
    assertTrue(status.getBoolean("paidEdition"));
    assertTrue(status.getLong("trialEnds") > System.currentTimeMillis() + TrialClock.DURATION - 60_000);
  }

  @Test public void anEndedTrialRefusesPaidActionsButNotStatusOrBuy() throws Exception {
    trialStartedAgo(73);
    assertTrue(refused("load", json()).contains("trial has ended"));
    assertTrue(refused("request", json("url", "http://127.0.0.1:9/")).contains("trial has ended"));
    assertTrue(refused("play", json("url", "http://127.0.0.1:9/a.ts")).contains("trial has ended"));
    assertFalse(((JSONObject) ok("trialStatus", json())).getBoolean("trial"));
    assertEquals(true, ok("trialBuy", json()));
    // A recording that the service is asked for is not started.
    ServiceController<RecordService> service = Robolectric.buildService(RecordService.class,
        new Intent().putExtra("args", json("id", "r1", "url", "http://127.0.0.1:9/a.ts").toString()));
    service.create().startCommand(0, 1);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void aWallClockSetBackBeforeTheLastCheckRefuses() throws Exception {
    activity.getSharedPreferences("trial", 0).edit().putLong("last", System.currentTimeMillis() + 3_600_000L).commit();
    assertTrue(refused("load", json()).contains("trial has ended"));
  }

  @Test public void trialBuyShowsTheActivationScreenAndBackLeaves() throws Exception {
    assertEquals(true, ok("trialBuy", json()));
    page.until(() -> activity.activationScreen, 2_000);
    assertTrue(text(activity.getWindow().getDecorView()).contains("Activate Prometheus IPTV"));
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
