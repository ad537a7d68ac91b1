/*
 * Streams a JSON program guide of unknown layout through Gson's JsonReader and extracts programs
 * from any object carrying a start field. node walks objects and arrays recursively up to depth
 * 12, keeping only selected scalar fields and passing a channel id down from ch_id/channel_id, an
 * enclosing container's id, or the key under which listings are nested. Programs for the requested
 * channel ids inside the window from one day before now to 1–7 days after are either handed to a
 * GuideSink or collected per channel, sorted by start and returned with counters.
 */
package tv.veldedor;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class JsonGuide {
  private final Set<String> ids = new HashSet<>(); private final long from, to;
  private final Map<String, List<Map<String, Object>>> programs = new LinkedHashMap<>();
  /**
   * seen counts objects with a start field, validDates those with usable times, inWindow those
   * overlapping the window regardless of channel, and retained those kept; textSize sums title and
   * description lengths.
   */
  private int retained, seen, validDates, inWindow, textSize; private boolean recognized, truncated; private GuideSink sink;

  private JsonGuide(Set<String> ids, long now, int days) {
    for (String id : ids) this.ids.add(id.trim().toLowerCase(Locale.ROOT));
    // days is clamped to 1..7, so days 0 gives now+1 day and days 10 gives now+7 days.
    from = now - 86400000L; to = now + Math.max(1, Math.min(7, days)) * 86400000L;
  }

  static Map<String, Object> parse(InputStream input, Set<String> ids, long now, int days) throws IOException {
    return parse(input, ids, now, days, null);
  }

  /**
   * With a sink, each program is passed on instead of stored, no cap applies and the returned
   * programs map stays empty.
   */
  static Map<String, Object> parse(InputStream input, Set<String> ids, long now, int days, GuideSink sink) throws IOException {
    JsonGuide guide = new JsonGuide(ids, now, days);
    guide.sink = sink;
    try (JsonReader reader = new JsonReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
      guide.node(reader, null, 0); if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Unexpected data after service guide.");
    } catch (IllegalStateException | NumberFormatException e) { throw new IOException("Service guide is not valid JSON.", e); }
    // recognized stays false for input such as a bare string or an object with no array, known
    // container or program-like object.
    if (!guide.recognized) throw new IOException("Service did not return a recognized guide. Check portal authorization.");
    for (List<Map<String, Object>> rows : guide.programs.values()) rows.sort(Comparator.comparingLong(row -> ((Number) row.get("start")).longValue()));
    // names is always an empty map here.
    Map<String, Object> value = new LinkedHashMap<>(); value.put("programs", guide.programs); value.put("names", Collections.emptyMap());
    value.put("truncated", guide.truncated); value.put("retainedPrograms", guide.retained); value.put("seenPrograms", guide.seen);
    value.put("validDatePrograms", guide.validDates); value.put("inWindowPrograms", guide.inWindow);
    return value;
  }

  private void node(JsonReader reader, String inheritedChannel, int depth) throws IOException {
    if (depth > 12) { reader.skipValue(); return; }
    JsonToken type = reader.peek();
    if (type == JsonToken.BEGIN_ARRAY) { recognized = true; reader.beginArray(); while (reader.hasNext()) node(reader, inheritedChannel, depth + 1); reader.endArray(); return; }
    if (type != JsonToken.BEGIN_OBJECT) { reader.skipValue(); return; }
    // fields only sees keys read before a nested value, so a ch_id that follows a container in the
    // object does not reach that container's children.
    Map<String, String> fields = new HashMap<>();
    Set<String> values = new HashSet<>(Arrays.asList("id", "epg_id", "ch_id", "channel_id", "name", "title", "descr", "description", "start_timestamp", "start", "start_time", "time_start", "stop_timestamp", "end_timestamp", "end", "stop", "stop_time", "time_stop", "duration"));
    Set<String> containers = new HashSet<>(Arrays.asList("js", "data", "epg", "programs", "programmes", "epg_listings", "channels"));
    reader.beginObject();
    while (reader.hasNext()) {
      String key = reader.nextName(); JsonToken next = reader.peek();
      if (next == JsonToken.BEGIN_OBJECT || next == JsonToken.BEGIN_ARRAY) {
        // Outside known containers the key itself is taken as the channel id of the nested listings.
        String parent = containers.contains(key) ? firstNonempty(first(fields, "ch_id", "channel_id"), inheritedChannel) : key;
        // An object with no channel that is not itself a program lends its own id;
        // {"id":"7","epg":[...]} gives the listings channel "7" when "id" comes first.
        if (containers.contains(key) && parent == null && !fields.containsKey("start") && !fields.containsKey("start_timestamp")) parent = fields.get("id");
        if (containers.contains(key)) recognized = true;
        node(reader, parent, depth + 1);
      }
      else if (values.contains(key) && (next == JsonToken.STRING || next == JsonToken.NUMBER)) { String text = reader.nextString(); fields.put(key, text.substring(0, Math.min(text.length(), 2048))); }
      else reader.skipValue();
    }
    reader.endObject();
    // Checked after endObject, so nested children are already processed before this object is
    // considered a program.
    if (!fields.containsKey("start") && !fields.containsKey("start_timestamp") && !fields.containsKey("start_time") && !fields.containsKey("time_start")) return;
    recognized = true; seen++;
    String channel = firstNonempty(first(fields, "ch_id", "channel_id"), inheritedChannel); long begin = stamp(first(fields, "start_timestamp", "start", "start_time", "time_start")), end = stamp(first(fields, "stop_timestamp", "end_timestamp", "end", "stop", "stop_time", "time_stop"));
    // A missing or non-increasing end falls back to begin plus duration seconds; begin
    // 1000000000000 with duration "1800" gives end 1000001800000.
    if (end <= begin) try { end = begin + Long.parseLong(fields.getOrDefault("duration", "0")) * 1000L; } catch (NumberFormatException ignored) {}
    if (begin <= 0 || end <= begin) return; validDates++; if (end > from && begin < to) inWindow++;
    // An empty id set accepts every channel; the window test keeps programs that overlap it at
    // all.
    if (channel == null || (!ids.isEmpty() && !ids.contains(channel.trim().toLowerCase(Locale.ROOT))) || end <= from || begin >= to) return;
    String title = first(fields, "name", "title"), description = first(fields, "descr", "description");
    // Only in-memory collection is capped, by XmlGuide.MAX_PROGRAMS or 8,000,000 characters of
    // text; overflowing programs are dropped and truncated is set.
    if (sink == null && (retained >= XmlGuide.MAX_PROGRAMS || textSize + title.length() + description.length() > 8000000)) { truncated = true; return; }
    Map<String, Object> program = new LinkedHashMap<>(); program.put("id", first(fields, "id", "epg_id")); program.put("title", title.isEmpty() ? "Untitled" : title); program.put("description", description); program.put("start", begin); program.put("end", end);
    if (sink != null) sink.program(channel, program); else programs.computeIfAbsent(channel, ignored -> new ArrayList<>()).add(program); retained++; textSize += title.length() + description.length();
  }
  private static String firstNonempty(String first, String second) { return first == null || first.isEmpty() ? second : first; }
  /**
   * Returns "" rather than null, so a channel can be null only when nothing was inherited.
   */
  private static String first(Map<String, String> map, String... keys) { for (String key : keys) { String value = map.get(key); if (value != null && !value.isEmpty()) return value; } return ""; }
  /**
   * Integers below 100000000000 are seconds and are multiplied by 1000 (1700000000 gives
   * 1700000000000 ms); larger ones are milliseconds. Then an ISO instant, then "yyyy-MM-dd
   * HH:mm:ss" in the device's default zone; anything else gives 0, which rejects the program.
   */
  private static long stamp(String text) { try { long number = Long.parseLong(text); return number < 100000000000L ? number * 1000L : number; } catch (NumberFormatException ignored) {} try { return Instant.parse(text).toEpochMilli(); } catch (Exception ignored) {} try { return LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); } catch (Exception ignored) {} return 0; }
}
