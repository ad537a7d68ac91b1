/*
 * Schedules recordings through the page commands and then drives them as the system would. The
 * test reads the pending alarm's saved intent, hands it to RecordingSchedule and runs the
 * RecordService it starts. The stream link is resolved at that point, both for an xtream service
 * path and for a stalker portal that hands out a token before a link. The last test cancels one
 * entry and moves another into the past. It then clears all alarms and replays boot to see which
 * entries get re-armed.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Scheduled recordings: resolved and recorded when their alarm fires, cancelled, restored after boot. */
public class ScheduleTest extends AppTestBase {
  /**
   * Set up before each test so that exact alarms are allowed and pending alarms can be read back.
   */
  ShadowAlarmManager alarms;

  @Before public void allowAlarms() {
    alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    alarms.setCanScheduleExactAlarms(true);
  }

  JSONObject schedule(JSONObject service, JSONObject item, long start) {
    // Each entry lasts 60,000 ms from its start and uses a fixed title and channel.
    return (JSONObject) ok("scheduleRecording", json("service", service, "item", item, "title", "Match", "channelId", "c1", "start", start, "end", start + 60_000));
  }

  /** Fires the next alarm as the system would, then runs the recording service it starts. */
  void fire() {
    // Reads the intent inside the next alarm's PendingIntent instead of waiting for its time to
    // come.
    Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    new RecordingSchedule().onReceive(activity, alarm);
    Intent service = shadowOf(activity.getApplication()).getNextStartedService();
    // Only the next started service is run, so each call handles exactly one alarm.
    org.robolectric.Robolectric.buildService(RecordService.class, service).create().startCommand(0, 1);
  }

  String statusOf(String id) {
    JSONArray rows = (JSONArray) ok("scheduledRecordings", json());
    // Returns null when no row has the id.
    for (int i = 0; i < rows.length(); i++) if (id.equals(rows.optJSONObject(i).optString("id"))) return rows.optJSONObject(i).optString("status");
    return null;
  }

  @Test public void anXtreamRecordingIsResolvedAndRecordedWhenItsAlarmFires() throws Exception {
    // The stream is served at /live/ann/pw/5.ts, and stripping that path gives the base URL.
    // Resolving user ann, password pw and remote id 5 must lead back to that path.
    String base = serve("/live/ann/pw/5.ts", "video/mp2t", ts(100)).replace("/live/ann/pw/5.ts", "");
    JSONObject row = schedule(json("type", "xtream", "url", base, "username", "ann", "password", "pw"), json("remoteId", "5"), System.currentTimeMillis() + 5_000);
    fire();
    assertTrue(page.until(() -> "completed".equals(statusOf(row.optString("id"))), 10_000));
    // A start one millisecond in the past is refused with a message about a future program.
    assertTrue(refused("scheduleRecording", json("service", json(), "item", json(), "start", System.currentTimeMillis() - 1, "end", System.currentTimeMillis() + 1)).contains("future program"));
  }

  @Test public void aStalkerRecordingGetsItsLinkFromThePortal() throws Exception {
    String stream = serve("/s.ts", "video/mp2t", ts(100));
    server.createContext("/stalker_portal/portal.php", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      // The handshake returns token T1. create_link returns a command holding the stream URL only
      // when the request carries Bearer T1, so the recording completes only if the token was sent.
      // String.valueOf turns a missing header into "null", which does not match.
      String js = query.contains("action=handshake") ? "{\"token\":\"T1\"}" : query.contains("action=create_link")
          ? (String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).equals("Bearer T1") ? "{\"cmd\":\"ffmpeg " + stream + "\"}" : "{}") : "{}";
      byte[] body = ("{\"js\":" + js + "}").getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    // Points the portal URL into /stalker_portal, whose portal.php handler above answers the
    // calls.
    String portal = stream.replace("/s.ts", "/stalker_portal/c");
    JSONObject row = schedule(json("type", "stalker", "url", portal, "mac", "00:1A:79:00:00:01"), json("url", "ffrt http://localhost/ch/7"), System.currentTimeMillis() + 5_000);
    fire();
    assertTrue(page.until(() -> "completed".equals(statusOf(row.optString("id"))), 10_000));
  }

  @Test public void aCancelledRecordingLosesItsAlarmAndBootRestoresTheRest() throws Exception {
    JSONObject service = json("type", "m3u", "url", "http://127.0.0.1/pl.m3u"), item = json("url", "http://127.0.0.1:9/one.ts");
    long soon = System.currentTimeMillis() + 3_600_000L;
    // Creates three entries an hour ahead, two minutes apart, each with its own alarm.
    JSONObject kept = schedule(service, item, soon), cancelled = schedule(service, item, soon + 120_000), missed = schedule(service, item, soon + 240_000);
    ok("cancelScheduled", json("id", cancelled.getString("id")));
    assertEquals("cancelled", statusOf(cancelled.getString("id")));
    // Cancelling removed one alarm, leaving two of the three.
    assertEquals(2, alarms.getScheduledAlarms().size());
    // The device was off while one of them should have started.
    JSONArray rows = RecordingSchedule.rows(activity);
    // Rewrites that entry's start and end to 1000 and 2000 ms after the epoch in the stored rows,
    // so it is long past.
    for (int i = 0; i < rows.length(); i++) if (missed.getString("id").equals(rows.getJSONObject(i).getString("id"))) rows.getJSONObject(i).put("start", 1000L).put("end", 2000L);
    RecordingSchedule.save(activity, rows);
    // Cancels every alarm, so only the boot receiver can bring any of them back.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) activity.getSystemService(AlarmManager.class).cancel(alarm.operation);
    new StartupReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Boot re-arms only the future entry and marks the past one as missed.
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertEquals("scheduled", statusOf(kept.getString("id")));
    assertEquals("missed", statusOf(missed.getString("id")));
  }
}
