/*
 * Stores recording schedules as a JSON array in the Vault under one key and arms one exact wake-up
 * alarm per scheduled row. Each alarm's broadcast comes back to this receiver. add validates a new
 * row, arms its alarm and saves it. onReceive claims a row by moving it from scheduled to
 * starting, queues the next repeat and starts RecordService with the row. restore re-arms future
 * rows and marks past ones missed. The synchronized static methods share the class lock, so their
 * read-modify-save cycles on the rows do not interleave within the process.
 */
package tv.veldedor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordingSchedule extends BroadcastReceiver {
  static synchronized JSONArray rows(Context c) throws Exception {
    JSONObject s = Vault.read(c, "recording-schedules");
    // A store that was never written reads as an empty list.
    return s == null ? new JSONArray() : s.getJSONArray("rows");
  }

  static void save(Context c, JSONArray rows) throws Exception {
    Vault.write(c, "recording-schedules", new JSONObject().put("rows", rows));
  }

  /**
   * The request code is always 0, so the data URI carrying the id is what makes each recording's
   * intent distinct. The same id yields a matching PendingIntent, which is what cancel relies on.
   */
  static PendingIntent intent(Context c, String id) {
    return PendingIntent.getBroadcast(
        c,
        0,
        new Intent(c, RecordingSchedule.class)
            .setData(Uri.parse("wulver:recording/" + id))
            .putExtra("id", id),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static void alarm(Context c, JSONObject r) throws Exception {
    AlarmManager m = c.getSystemService(AlarmManager.class);
    // From API 31, exact alarms need the user's permission. Without it this throws instead of
    // falling back to an inexact alarm.
    if (Build.VERSION.SDK_INT >= 31 && !m.canScheduleExactAlarms())
      throw new IOException("Allow alarms and reminders in Recording settings first.");
    m.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.getLong("start"), intent(c, r.getString("id")));
  }

  static synchronized JSONObject add(Context c, JSONObject r) throws Exception {
    long start = r.getLong("start"), end = r.getLong("end");
    // 21,600,000 ms is six hours. A 20:00 to 02:00 slot is exactly six hours and passes; one
    // millisecond more is rejected.
    if (start < System.currentTimeMillis() || end <= start || end - start > 21_600_000L)
      throw new IOException("Choose a future program lasting under six hours including padding.");
    JSONArray rows = rows(c);
    for (int i = 0; i < rows.length(); i++) {
      JSONObject o = rows.getJSONObject(i);
      // Only scheduled rows block, and intervals are half-open. A row ending at 21:00 does not
      // clash with a new one starting at 21:00.
      if ("scheduled".equals(o.optString("status"))
          && start < o.getLong("end")
          && end > o.getLong("start"))
        throw new IOException("This overlaps another scheduled recording.");
    }
    r.put("id", UUID.randomUUID().toString()).put("status", "scheduled");
    // The alarm is armed before saving. If the save fails, the alarm is cancelled, so nothing
    // fires for a row that was never stored.
    alarm(c, r);
    rows.put(r);
    try {
      save(c, rows);
    } catch (Exception e) {
      c.getSystemService(AlarmManager.class).cancel(intent(c, r.getString("id")));
      throw e;
    }
    return r;
  }

  static synchronized void status(Context c, String id, String st, String err) throws Exception {
    JSONArray rows = rows(c);
    for (int i = 0; i < rows.length(); i++) {
      JSONObject o = rows.getJSONObject(i);
      // Every row with a matching id is updated, and an unknown id just rewrites the rows
      // unchanged. A null err keeps any earlier error.
      if (id.equals(o.optString("id"))) {
        o.put("status", st);
        if (err != null) o.put("error", err);
      }
    }
    save(c, rows);
  }

  static synchronized void cancel(Context c, String id) throws Exception {
    c.getSystemService(AlarmManager.class).cancel(intent(c, id));
    status(c, id, "cancelled", null);
  }

  /**
   * Rows without daily or weekly repeat are left alone. Otherwise the next occurrence is found by
   * steps of one or seven calendar days; a daily 20:00 row missed by three days lands on the first
   * 20:00 after now. The copy keeps its repeat field, so the chain continues, and it passes
   * through add's checks, which can throw on overlap.
   */
  static void repeat(Context c, JSONObject r) throws Exception {
    String mode = r.optString("repeat");
    if (!"daily".equals(mode) && !"weekly".equals(mode)) return;
    long start = r.getLong("start"), duration = r.getLong("end") - start;
    Calendar next = Calendar.getInstance();
    next.setTimeInMillis(start);
    int step = "daily".equals(mode) ? 1 : 7;
    // Advance until the next occurrence lies in the future.
    do next.add(Calendar.DAY_OF_YEAR, step);
    while (next.getTimeInMillis() <= System.currentTimeMillis());
    JSONObject copy = new JSONObject(r.toString());
    copy.remove("id");
    copy.remove("status");
    copy.remove("error");
    copy.put("start", next.getTimeInMillis()).put("end", next.getTimeInMillis() + duration);
    add(c, copy);
  }

  static void restore(Context c) {
    try {
      JSONArray rows = rows(c);
      for (int i = 0; i < rows.length(); i++) {
        // A row that fails is passed over, so the rows after it are still restored.
        try {
          JSONObject r = rows.getJSONObject(i);
          if (!"scheduled".equals(r.optString("status"))) continue;
          if (r.getLong("start") > System.currentTimeMillis()) alarm(c, r);
          else {
            status(c, r.getString("id"), "missed", "Device was off at start time.");
            try {
              repeat(c, r);
            } catch (Exception e) {
              // A failed repeat replaces the device-off message with the repeat's error.
              status(c, r.getString("id"), "missed", Net.message(e));
            }
          }
        } catch (Exception skipped) {}
      }
    } catch (Exception ignored) {}
  }

  /**
   * Only the first scheduled row with the id moves to starting, and it is saved before returning.
   * A repeated delivery of the same alarm then finds no scheduled row and does nothing.
   */
  private static synchronized JSONObject claim(Context c, String id) throws Exception {
    JSONArray rows = rows(c);
    for (int i = 0; i < rows.length(); i++) {
      JSONObject r = rows.getJSONObject(i);
      if (id.equals(r.optString("id")) && "scheduled".equals(r.optString("status"))) {
        r.put("status", "starting");
        save(c, rows);
        return r;
      }
    }
    return null;
  }

  @Override
  public void onReceive(Context c, Intent intent) {
    String id = intent.getStringExtra("id");
    if (id == null) return;
    try {
      JSONObject r = claim(c, id);
      if (r == null) return;
      try {
        // A repeat failure leaves the row starting with an error noted, and recording still goes
        // ahead.
        repeat(c, r);
      } catch (Exception e) {
        status(c, id, "starting", "Could not schedule the next occurrence: " + Net.message(e));
      }
      c.startForegroundService(new Intent(c, RecordService.class).putExtra("args", r.toString()));
    } catch (Exception e) {
      // Any failure in claiming or starting marks the row failed. If that write also fails, the
      // error is dropped.
      try {
        status(c, id, "failed", Net.message(e));
      } catch (Exception ignored) {}
    }
  }
}
