/*
 * Adds a point-in-time snapshot of app heap, system memory, native heap, process CPU time, thread
 * count and GC counters to the JSON object passed in and returns that same object. Byte values
 * become MiB by integer division by 1048576, so they round down, e.g. 200,000,000 bytes is 190
 * MiB.
 */
package tv.veldedor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.os.SystemClock;

import org.json.JSONObject;

/** Non-invasive resource facts useful for comparing TV playback devices. */
final class Performance {
    /**
     * Static synchronized, so concurrent callers take the class lock and fill their targets one at
     * a time.
     */
    static synchronized JSONObject enrich(Context context, JSONObject target) {
        try {
            Runtime runtime = Runtime.getRuntime();
            ActivityManager activityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            // Without an ActivityManager the MemoryInfo keeps its defaults, so systemAvailableMiB
            // reads 0 and systemLowMemory false, matching the 0 written for both memory classes.
            if (activityManager != null) activityManager.getMemoryInfo(memory);
            target.put("logicalCoresAvailable", runtime.availableProcessors())
                    .put("largeHeapRequested",
                            (context.getApplicationInfo().flags &
                                    ApplicationInfo.FLAG_LARGE_HEAP) != 0)
                    .put("managedHeapLimitMiB", runtime.maxMemory() / 1048576L)
                    .put("managedHeapCommittedMiB", runtime.totalMemory() / 1048576L)
                    .put("managedHeapUsedMiB",
                            (runtime.totalMemory() - runtime.freeMemory()) / 1048576L)
                    .put("normalMemoryClassMiB",
                            activityManager == null ? 0 : activityManager.getMemoryClass())
                    .put("largeMemoryClassMiB",
                            activityManager == null ? 0 : activityManager.getLargeMemoryClass())
                    .put("systemAvailableMiB", memory.availMem / 1048576L)
                    .put("systemLowMemory", memory.lowMemory)
                    .put("nativeHeapAllocatedMiB", Debug.getNativeHeapAllocatedSize() / 1048576L)
                    .put("appProcessCpuMs", android.os.Process.getElapsedCpuTime())
                    .put("elapsedRealtimeMs", SystemClock.elapsedRealtime())
                    .put("javaThreadCountEstimate", Thread.activeCount());
            // The GC counters are read through runtime stat names; they and the scope note go in a
            // second chain after the core facts.
            target.put("gcCount", Debug.getRuntimeStat("art.gc.gc-count"))
                    .put("gcTimeMs", Debug.getRuntimeStat("art.gc.gc-time"))
                    .put("memoryScope",
                            "App process only; does not measure the separate WebView renderer or per-core CPU utilization.");
        } catch (Exception ignored) { /* return whatever facts were collected */ }
        // The target is returned even after an exception; keys put before the failing call stay,
        // later ones are absent.
        return target;
    }
}
