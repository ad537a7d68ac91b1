/*
 * Computes a recording's stop time: endAt clamped between started and started plus 360 minutes,
 * else minutes (default 60) clamped to 1–360.
 */
package tv.veldedor;

import org.json.JSONObject;

final class RecordingDeadline {
    static long end(JSONObject request, long started) {
        return request.has("endAt")
                ? Math.max(started, Math.min(started + 360L * 60 * 1000,
                        request.optLong("endAt", started))) :
                started + Math.min(360, Math.max(1, request.optInt("minutes", 60))) * 60000L;
    }
}
