/*
 * Stores series rules as a JSON array under the "series-rules" key through Vault and turns each
 * rule into recording rows. add checks the title and channel, gives the rule a random id and
 * appends it. sync finds a rule by id, queries the saved guide for its channel and adds a
 * RecordingSchedule row for each matching future airing. remove drops the rule and cancels its
 * rows that are still scheduled. add, sync and remove are synchronized on the class, so their
 * read-modify-write of the list does not interleave.
 */
package tv.veldedor;

import android.content.Context;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Series rules: every airing of a programme title on one channel is scheduled for recording. */
final class SeriesRecording {
  private SeriesRecording() {}

  static synchronized JSONArray rules(Context c) throws Exception {
    JSONObject s = Vault.read(c, "series-rules");
    // A missing store gives an empty list, so the first add starts a new array.
    return s == null ? new JSONArray() : s.getJSONArray("rules");
  }

  static void save(Context c, JSONArray rules) throws Exception {
    Vault.write(c, "series-rules", new JSONObject().put("rules", rules));
  }

  /** Saves a rule for the request's title and channel, with what a scheduled row needs. */
  static synchronized JSONObject add(Context c, JSONObject request) throws Exception {
    String title = request.optString("title").trim(), channelId = request.optString("channelId").trim();
    // Both values are trimmed first, so whitespace-only input is rejected here.
    if (title.isEmpty() || channelId.isEmpty()) throw new IOException("Choose a programme title and a channel for the series rule.");
    // channel, store, service and item must be objects, because getJSONObject throws if any is
    // missing, and then nothing is saved.
    JSONObject rule = new JSONObject().put("id", UUID.randomUUID().toString()).put("title", title).put("channelId", channelId)
        .put("channel", request.getJSONObject("channel")).put("store", request.getJSONObject("store"))
        .put("service", request.getJSONObject("service")).put("item", request.getJSONObject("item"));
    JSONArray rules = rules(c);
    rules.put(rule);
    save(c, rules);
    return rule;
  }

  /** Schedules the rule's airings from the saved guide that have not begun; returns how many were added. */
  static synchronized int sync(Context c, JSONObject request) throws Exception {
    // find throws an IOException when no rule has this id.
    JSONObject rule = find(c, request.getString("id"));
    long now = System.currentTimeMillis();
    // 864_000_000 ms is 10 days, so only airings within the next ten days are considered.
    JSONObject guide = GuideStore.query(c, new JSONObject().put("store", rule.getJSONObject("store"))
        .put("items", new JSONArray().put(rule.getJSONObject("channel"))).put("from", now).put("to", now + 864_000_000L));
    JSONArray scheduled = RecordingSchedule.rows(c);
    int added = 0;
    JSONObject programs = guide.getJSONObject("programs");
    for (Iterator<String> ids = programs.keys(); ids.hasNext(); ) {
      JSONArray airings = programs.getJSONArray(ids.next());
      for (int i = 0; i < airings.length(); i++) {
        JSONObject airing = airings.getJSONObject(i);
        long start = airing.getLong("start");
        // Skips airings that have begun (a start equal to now counts as begun), titles that differ
        // ignoring case, and starts already scheduled for this rule, so running sync again adds no
        // duplicates.
        if (start <= now || !rule.getString("title").equalsIgnoreCase(airing.optString("title")) || has(scheduled, rule.getString("id"), start)) continue;
        try {
          RecordingSchedule.add(c, new JSONObject().put("service", rule.getJSONObject("service")).put("item", rule.getJSONObject("item"))
              .put("title", airing.optString("title")).put("channelId", rule.getString("channelId")).put("rule", rule.getString("id"))
              .put("start", start).put("end", airing.getLong("end")));
          added++;
        } catch (IOException e) {
          // Another recording already takes this time.
          if (!e.getMessage().startsWith("This overlaps")) throw e;
        }
      }
    }
    return added;
  }

  /** Drops the rule and cancels its rows that are still scheduled. */
  static synchronized void remove(Context c, String id) throws Exception {
    JSONArray rules = rules(c), kept = new JSONArray();
    // Every rule with a matching id is dropped. An unknown id leaves the list as it was, but it is
    // still written back.
    for (int i = 0; i < rules.length(); i++) if (!id.equals(rules.getJSONObject(i).optString("id"))) kept.put(rules.get(i));
    save(c, kept);
    JSONArray rows = RecordingSchedule.rows(c);
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      // Rows with any other status are left in place.
      if (id.equals(row.optString("rule")) && "scheduled".equals(row.optString("status"))) RecordingSchedule.cancel(c, row.getString("id"));
    }
  }

  private static JSONObject find(Context c, String id) throws Exception {
    JSONArray rules = rules(c);
    for (int i = 0; i < rules.length(); i++) if (id.equals(rules.getJSONObject(i).optString("id"))) return rules.getJSONObject(i);
    throw new IOException("This series rule no longer exists.");
  }

  private static boolean has(JSONArray rows, String rule, long start) throws Exception {
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      // A match needs the same rule id and the exact start millisecond. A row without a start
      // reads as 0.
      if (rule.equals(row.optString("rule")) && row.optLong("start") == start) return true;
    }
    return false;
  }
}
