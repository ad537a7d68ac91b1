/*
 * Keeps video resume points in SharedPreferences under three keys per item: the position, the same
 * key with "-duration", and the same key with "-details" holding JSON. save always writes both
 * numbers but writes details only when they carry an id, stamping them with an update time. list
 * builds entries from the details keys, filters them through VodResumePolicy.position and sorts
 * them newest first.
 */
package tv.veldedor;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VodHistory {
    private static final String DETAILS = "-details";

    static void save(
        SharedPreferences history, String key, long seconds, long duration, JSONObject info
    ) throws JSONException {
        SharedPreferences.Editor editor = history.edit()
            .putLong(key, seconds).putLong(key + "-duration", duration);
        // Without a non-empty id, any details saved earlier stay unchanged.
        if (info != null && !info.optString("id").isEmpty()) {
            // This changes the caller's info object.
            info.put("updated", System.currentTimeMillis());
            editor.putString(key + DETAILS, info.toString());
        }
        editor.apply();
    }

    static void remove(SharedPreferences history, String key) {
        // Only "item-" plus 64 lowercase hex digits, the shape VodResumePolicy.key produces, is
        // removed; other keys are ignored silently.
        if (!key.matches("item-[a-f0-9]{64}")) return;
        history.edit().remove(key).remove(key + "-duration").remove(key + DETAILS).apply();
    }

    static JSONArray list(SharedPreferences history) throws Exception {
        Map<String, ?> values = history.getAll();
        ArrayList<JSONObject> stored = new ArrayList<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            String detailsKey = entry.getKey();
            // Driven by details entries, so a position saved without details is never listed.
            if (!detailsKey.endsWith(DETAILS) || !(entry.getValue() instanceof String)) continue;
            String key = detailsKey.substring(
                0, detailsKey.length() - DETAILS.length()
            );
            Object position = values.get(key);
            if (!(position instanceof Long)) continue;
            Object storedDuration = values.get(key + "-duration");
            // A missing duration becomes 0, which position treats as an unknown length.
            long duration = storedDuration instanceof Long ? (Long) storedDuration : 0;
            long resume = VodResumePolicy.position((Long) position, duration, false);
            // Zero means under 10 seconds watched or too close to the end.
            if (resume == 0) continue;
            try {
                stored.add(
                    new JSONObject((String) entry.getValue()).put("key", key).put("position", resume)
                    .put("duration", duration)
                );
            } catch (JSONException ignored) {}
        }
        // Newest "updated" comes first; entries without it count as 0 and sort last.
        stored.sort(Comparator.<JSONObject>comparingLong(
            item -> item.optLong("updated")
        ).reversed());
        JSONArray result = new JSONArray();
        for (JSONObject item : stored) result.put(item);
        return result;
    }
}
