package tv.veldedor;

/**
 * Selects a device-appropriate playback buffer target and source read timeout.
 * <p>
 * Inputs: two device playback-capability booleans, the Java heap memory class in
 * MiB, and physical memory in bytes. Constrained devices get a bounded byte target
 * and a shorter read timeout; other devices keep the default target (-1).
 */
final class PlaybackProfile {
    final boolean constrained;
    final int targetBytes;
    final int readTimeoutMs;

    private PlaybackProfile(boolean constrained, int targetBytes, int readTimeoutMs) {
        this.constrained = constrained;
        this.targetBytes = targetBytes;
        this.readTimeoutMs = readTimeoutMs;
    }

    static PlaybackProfile choose(boolean tunneling,
                                  boolean hdr,
                                  int memoryClassMiB,
                                  long totalDeviceMemoryBytes) {
        // Constrained needs tunneling plus HDR, a memory class of at most 256 MiB, or a known
        // total of at most 4 GiB; a total of 0 or less is treated as unknown.
        boolean constrained = tunneling && (hdr
                || memoryClassMiB <= 256
                || (totalDeviceMemoryBytes > 0
                && totalDeviceMemoryBytes <= 4L * 1024 * 1024 * 1024));
        // One eighth of the memory class, clamped to 16 to 32 MiB; e.g. 192 MiB gives 24 MiB and
        // 512 MiB gives 32 MiB.
        int maximumBufferMiB = Math.max(16, Math.min(32, memoryClassMiB / 8));
        // -1 leaves the default byte target in place.
        return new PlaybackProfile(constrained,
                constrained ? maximumBufferMiB * 1024 * 1024 : -1,
                constrained ? 15_000 : 45_000);
    }

    /** Never lowers the current maximum; the floor is lower on constrained devices. */
    int maxBufferMs(int currentMaximumMs) {
        return Math.max(currentMaximumMs, constrained ? 30_000 : 50_000);
    }
}
