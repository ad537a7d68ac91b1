/*
 * Enforces two limits on a long-running job: a hard cap on total elapsed milliseconds, and an idle
 * limit that resets only when the reported input byte count grows. The caller constructs one
 * budget at the start and calls check repeatedly with the running byte total.
 */
package tv.veldedor;

import java.io.IOException;

/** Bounds guide processing by total runtime plus input-byte progress, measured on the monotonic clock. */
public final class ProcessingBudget {
    /**
     * Both limits are in milliseconds: MAX is 1,800,000 and IDLE is 120,000.
     */
    public static final long MAX = 30L * 60_000L, IDLE = 2L * 60_000L;
    private long start, last, bytes;
    public ProcessingBudget() { this(System.nanoTime() / 1_000_000L); }
    public ProcessingBudget(long now) { start = last = now; }
    public void check(long totalBytes) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new IOException("Guide processing canceled; saved data retained.");
        check(System.nanoTime() / 1_000_000L, totalBytes);
    }
    public void check(long now, long totalBytes) throws IOException {
        // A clock reading earlier than start counts as exceeding the budget, so a backwards time
        // value can't extend the run.
        if (now < start || now - start > MAX) throw new IOException("Guide processing exceeded its 30-minute safety budget. Saved download retained.");
        // Only a strictly larger total counts as progress; a repeated or smaller total leaves last
        // unchanged, so the idle window keeps running.
        if (totalBytes > bytes) { bytes = totalBytes; last = now; }
        if (now - last > IDLE) throw new IOException("Guide processing made no input progress for two minutes. Saved download retained.");
    }
}
