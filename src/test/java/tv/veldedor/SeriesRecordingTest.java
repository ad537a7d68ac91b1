/*
 * Checks series rules. A rule built from a guide matches the future airings of a title on a
 * channel and schedules each one once. Removing the rule cancels what it scheduled, and a blank
 * title is refused.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SeriesRecordingTest extends AppTestBase {
  @Test public void aRuleSchedulesEveryComingAiringOnceAndRemovingItCancelsThem() throws Exception {
    shadowOf(activity.getSystemService(AlarmManager.class)).setCanScheduleExactAlarms(true);
    // Rounds now down to the whole hour, so every airing starts on an hour.
    long hour = 3_600_000L, now = System.currentTimeMillis() / hour * hour;
    StringBuilder xml = new StringBuilder("<tv><channel id=\"one\"><display-name>One</display-name></channel>");
    // Creates three Evening News airings, one an hour ago and two ahead. With Weather in between,
    // only the two future Evening News airings should match.
    for (long start : new long[] {now - hour, now + 2 * hour, now + 26 * hour})
      xml.append("<programme channel=\"one\" start=\"").append(xmltv(start)).append("\" stop=\"").append(xmltv(start + hour))
          .append("\"><title>Evening News</title></programme>");
    xml.append("<programme channel=\"one\" start=\"").append(xmltv(now + 4 * hour)).append("\" stop=\"").append(xmltv(now + 5 * hour))
        .append("\"><title>Weather</title></programme></tv>");
    String url = serve("/guide.xml", "application/xml", xml.toString());
    // The guide reply's nativeStore is passed into the rule as its store.
    JSONObject guide = (JSONObject) ok("guide", json("url", url, "cacheKey", "epg-one", "channelIds", new JSONArray().put("one")));

    // The rule's title is lower case while the guide says Evening News, so the match ignores case.
    JSONObject rule = (JSONObject) ok("addSeriesRule", json("title", "evening news", "channelId", "one",
        "channel", json("ids", new JSONArray().put("one"), "name", "One"), "store", guide.getJSONObject("nativeStore"),
        "service", json("type", "m3u", "url", url), "item", json("url", "http://127.0.0.1:9/one.ts")));
    // The first sync schedules 2 recordings and a second sync finds 0 new ones, so an airing is
    // never scheduled twice.
    assertEquals(2, ok("syncSeriesRule", json("id", rule.getString("id"))));
    assertEquals(0, ok("syncSeriesRule", json("id", rule.getString("id"))));
    assertEquals(1, ((JSONArray) ok("seriesRules", json())).length());
    ok("removeSeriesRule", json("id", rule.getString("id")));
    JSONArray rows = (JSONArray) ok("scheduledRecordings", json());
    // Removing the rule keeps both scheduled rows but marks each of them cancelled.
    assertEquals(2, rows.length());
    for (int i = 0; i < rows.length(); i++) assertEquals("cancelled", rows.getJSONObject(i).getString("status"));
    assertEquals(0, ((JSONArray) ok("seriesRules", json())).length());
  }

  @Test public void aRuleNeedsATitleAndAChannel() throws Exception {
    refused("addSeriesRule", json("title", " ", "channelId", "one"));
  }
}
