package tv.veldedor;

/** Pure vertical-swipe classification. */
final class TouchChannelGesture {
    static int delta(float dx, float dy, long durationMillis, float touchSlop) {
        if (durationMillis < 100L || durationMillis > 900L) return 0;
        // Vertical travel must exceed the slop and 1.8 times the horizontal travel. For example,
        // dx 50 needs |dy| of at least 90.
        if (Math.abs(dy) < touchSlop || Math.abs(dy) < Math.abs(dx) * 1.8f) return 0;
        // A finger moving upward selects the next channel.
        return dy < 0f ? 1 : -1;
    }
}
