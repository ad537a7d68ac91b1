package tv.veldedor;

/** Trial clock checks based on saved wall and elapsed times. */
public final class TrialClock {
    /**
     * 72 hours in milliseconds. allowed() requires end - start to equal this exactly.
     */
    public static final long DURATION = 72L * 60 * 60 * 1000;
    public static final long OFFLINE_GRACE = 10L * 60 * 1000;

    /**
     * Returns a trusted "now" based on the saved wall time + elapsed time since
     * that save, or Long.MAX_VALUE when the elapsed clock went backwards.
     */
    public static long trustedNow(long savedWall, long savedElapsed, long currentElapsed) {
        if (currentElapsed < savedElapsed) return Long.MAX_VALUE;
        return savedWall + (currentElapsed - savedElapsed);
    }

    /**
     * Returns true when the trusted time lies within the trial window, the elapsed time
     * since the save is within the offline grace, and the wall clock has kept up with the
     * elapsed clock to within 2 minutes.
     */
    public static boolean allowed(long start, long end, long savedWall, long savedElapsed, long elapsed, long now, long last) {
        long trustedNow = trustedNow(savedWall, savedElapsed, elapsed);
        // Elapsed time since the save. It fails if negative or over the 10-minute grace.
        long monotonic = elapsed - savedElapsed;
        return start > 0
                && end - start == DURATION
                && trustedNow >= start - 120_000L
                && trustedNow < end
                && monotonic >= 0
                && monotonic <= OFFLINE_GRACE
                && now >= last + monotonic - 120_000L;
    }
}
