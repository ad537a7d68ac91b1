/*
 * Detects stalled live playback from regular position samples. sample returns true, meaning
 * restart, when playback has gone 30 s without moving more than 250 ms while playing, with at most
 * two restarts. The restart count resets after 20 s of steady, non-buffering progress or on
 * reset().
 */
package tv.veldedor;

/** Decides when a progressing buffer is live and when it should be restarted. */
final class LiveRecoveryPolicy {
	static final long HEALTHY_MS = 20_000L, STALL_MS = 30_000L;
	int attempts; long lastPosition = -1, lastChange = -1, healthySince = -1;
	void reset() { lastPosition = -1; lastChange = -1; healthySince = -1; attempts = 0; }
	boolean sample(long now, long position, boolean playing, boolean buffering) {
		if (!playing) { lastPosition = position; lastChange = now; healthySince = -1; return false; }
		if (lastChange < 0) { lastChange = now; lastPosition = position; return false; }
		if (!buffering && Math.abs(position - lastPosition) > 250) {
			if (healthySince < 0) healthySince = now;
			if (now - healthySince >= HEALTHY_MS) attempts = 0;
			lastPosition = position; lastChange = now; return false;
		}
		if (buffering) healthySince = -1;
		// If the last change was at 0 and the samples keep buffering, restarts fire at 30,000 and
		// 60,000, then none until healthy playback resets the count.
		if (now - lastChange >= STALL_MS && attempts < 2) {
			attempts++; lastChange = now; lastPosition = position; healthySince = -1; return true;
		}
		return false;
	}
}
