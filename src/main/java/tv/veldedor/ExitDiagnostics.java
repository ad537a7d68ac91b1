/*
 * Records which screen and loading stage the app last reported. Later it builds a JSON report of
 * system memory, recent exits of this app's main process, and the stage saved by the prior
 * session. beginSession must run at startup, before stage() overwrites the current values, because
 * it copies the stored screen, stage and time into the "previous" keys that collect() reads. All
 * three methods share one preferences file named "exit-diagnostics".
 */
package tv.veldedor;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ExitDiagnostics {
    /**
     * Lets only the first beginSession call in this process copy the values, so later calls cannot
     * replace the prior session's snapshot with this session's stages.
     */
    private static final AtomicBoolean begun = new AtomicBoolean();

    static void beginSession(Context context) {
        if (!begun.compareAndSet(false, true)) return;
        SharedPreferences diagnostics = context.getSharedPreferences("exit-diagnostics", Context.MODE_PRIVATE);
        // apply() writes asynchronously. On a first run with nothing stored, the previous values
        // become an empty string and 0.
        diagnostics.edit()
            .putString("previousScreen", diagnostics.getString("screen", ""))
            .putString("previousStage", diagnostics.getString("stage", ""))
            .putLong("previousAt", diagnostics.getLong("at", 0L))
            .apply();
    }

    /**
     * Any code not listed here falls through to "Other or unknown".
     */
    static String reasonLabel(int code) {
        switch (code) {
            case ApplicationExitInfo.REASON_ANR: return "App not responding";
            case ApplicationExitInfo.REASON_CRASH: return "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "Native crash";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "App exited";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "Initialization failure";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "Low memory";
            case ApplicationExitInfo.REASON_SIGNALED: return "Process signal";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "User requested stop";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "User stopped";
            default: return "Other or unknown";
        }
    }

    /**
     * Missing keys give "" from optString, which matches neither list, so nothing is written. For
     * example, screen "live" with stage "navigation" is stored along with the current time.
     */
    static void stage(Context context, JSONObject body) {
        String screen = body.optString("screen"), stage = body.optString("stage");
        List<String> screens = Arrays.asList("live", "favorites", "movie", "series", "search", "settings", "recordings", "my-list", "groups");
        List<String> stages = Arrays.asList("navigation", "local-library-read", "local-library-ready");
        if (!screens.contains(screen) || !stages.contains(stage)) return;
        context.getSharedPreferences("exit-diagnostics", Context.MODE_PRIVATE).edit()
            .putString("screen", screen).putString("stage", stage).putLong("at", System.currentTimeMillis()).apply();
    }

    static JSONObject collect(Context context) throws JSONException {
        JSONObject diagnostics = new JSONObject()
            .put("exitHistoryAvailable", Build.VERSION.SDK_INT >= 30);
        JSONArray exits = new JSONArray();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memory);
            diagnostics.put("systemLowMemory", memory.lowMemory)
                .put("systemAvailableBytes", memory.availMem)
                .put("javaHeapLimitBytes", Runtime.getRuntime().maxMemory());
        }
        // The exit-history API exists only from API 30. Below that, the array stays empty.
        if (Build.VERSION.SDK_INT >= 30 && manager != null) {
            try {
                // Asks the system for up to five recent exits. Records whose process name differs
                // from the package name, such as a separately named process, are skipped, so fewer
                // than five may appear.
                for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(null, 0, 5)) {
                    if (!context.getPackageName().equals(info.getProcessName())) continue;
                    exits.put(new JSONObject()
                        .put("at", info.getTimestamp())
                        .put("reasonCode", info.getReason())
                        .put("reason", reasonLabel(info.getReason()))
                        .put("status", info.getStatus())
                        .put("pssKb", info.getPss())
                        .put("rssKb", info.getRss()));
                }
            } catch (RuntimeException ignored) {
                // Exits added before the exception stay in the array even though the flag reads
                // false.
                diagnostics.put("exitHistoryAvailable", false);
            }
        }
        SharedPreferences stored = context.getSharedPreferences("exit-diagnostics", Context.MODE_PRIVATE);
        return diagnostics.put("recentMainProcessExits", exits)
            .put("previousSessionScreen", stored.getString("previousScreen", ""))
            .put("previousSessionStage", stored.getString("previousStage", ""))
            .put("previousSessionStageAt", stored.getLong("previousAt", 0L));
    }
}
