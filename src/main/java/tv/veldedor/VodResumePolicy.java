/*
 * Decides, in milliseconds, which playback positions are worth resuming, builds history keys from
 * ids, and formats times.
 */
package tv.veldedor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class VodResumePolicy {
    private static final long MIN_POSITION = 10_000;
    private static final long END_MARGIN = 30_000;

    static boolean eligible(String type) {
        return "movie".equals(type) || "episode".equals(type);
    }

    /**
     * Example: a 600000 ms video gives a margin of min(30000, 30000) = 30000, so position 575000
     * returns 0; a 100000 ms video gives 5000, so 96000 returns 0. With duration 0 or less, any
     * position of at least 10000 is kept.
     */
    static long position(long position, long duration, boolean privateWindow) {
        if (privateWindow || position < MIN_POSITION) return 0;
        long margin = Math.min(END_MARGIN, Math.max(1, duration / 20));
        return duration <= 0 || position < duration - margin ? Math.max(0, position) : 0;
    }

    /**
     * Yields "item-" followed by the 64-hex-digit SHA-256 of the id.
     */
    static String key(String id) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(id.getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder("item-");
        for (byte value : digest) key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return key.toString();
    }

    /**
     * Example: 3725000 ms gives "1:02:05"; hours are not capped.
     */
    static String time(long milliseconds) {
        long total = Math.max(0, milliseconds) / 1000;
        return String.format(
            Locale.ROOT, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60
        );
    }
}
