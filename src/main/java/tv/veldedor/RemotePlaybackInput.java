/*
 * Tracks one remote button press through to either a tap, reported as TOGGLE, or a hold that
 * opened a menu, reported as MENU. The caller calls begin on press, showMenu once when a hold is
 * recognised, and release on key up; cancel resets without a result. seekTarget computes a bounded
 * seek position.
 */
package tv.veldedor;

final class RemotePlaybackInput {
  static final int NONE = 0, TOGGLE = 1, MENU = 2;
  static final long HOLD_MS = 550;
  private boolean pressed;
  private boolean menu;

  boolean active() {
    return pressed;
  }

  boolean begin() {
    if (pressed) return false;
    pressed = true;
    menu = false;
    return true;
  }

  boolean showMenu() {
    if (!pressed || menu) return false;
    menu = true;
    return true;
  }

  int release() {
    if (!pressed) return NONE;
    int result = menu ? MENU : TOGGLE;
    cancel();
    return result;
  }

  void cancel() {
    pressed = false;
    menu = false;
  }

  // Clamps the seek position to [0, duration], saturating instead of overflowing.
  static long seekTarget(long currentMs, long durationMs, long deltaMs) {
    long current = Math.max(0, currentMs);
    long target =
        deltaMs > 0 && current > Long.MAX_VALUE - deltaMs
            ? Long.MAX_VALUE
            : Math.max(0, current + deltaMs);
    // A negative duration counts as unknown, so there is no upper bound; current MAX−10 plus 20
    // saturates at Long.MAX_VALUE.
    return durationMs >= 0 ? Math.min(target, durationMs) : target;
  }
}
