/*
 * Maps between a playback position in milliseconds and an integer progress value from 0 to SCALE,
 * and formats times as m:ss or h:mm:ss.
 */
package tv.veldedor;

import java.util.Locale;

/** Deterministic position/scrub mapping for the playback controller. */
final class PlaybackProgressPolicy {
    /**
     * Progress resolution: one step is 1/10000 of the duration.
     */
    static final int SCALE = 10_000;

    static int progress(long positionMs, long durationMs) {
        if (durationMs <= 0) return 0;
        double fraction = Math.max(0d, Math.min(1d,
                (double) positionMs / (double) durationMs));
        // Example: 30,000 ms of 120,000 ms gives 0.25, so 2500; positions past the end clamp to
        // 10000.
        return (int) Math.round(fraction * SCALE);
    }

    static long position(int progress, long durationMs) {
        if (durationMs <= 0) return 0;
        int safeProgress = Math.max(0, Math.min(SCALE, progress));
        // The outer min keeps rounding from ever returning more than the duration.
        return Math.min(durationMs, Math.round((safeProgress / (double) SCALE) * durationMs));
    }

    static String time(long milliseconds) {
        // Negative times show as 0:00; 3,725,000 ms is 3725 s, so 1 hour, 2 minutes, 5 seconds,
        // shown as 1:02:05.
        long seconds = Math.max(0, milliseconds) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;
        long remainingSeconds = seconds % 60L;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d",
                hours, minutes, remainingSeconds)
                : String.format(Locale.US, "%d:%02d",
                minutes, remainingSeconds);
    }
}
