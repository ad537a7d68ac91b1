/*
 * Decides from manufacturer and device strings whether to use native text entry, and from a mode
 * setting whether touch input is on.
 */
package tv.veldedor;

import java.util.Locale;

/** Stateless policy deciding on native text entry and touch input. */
final class TouchInputPolicy {
    static boolean nativeTextEntry(String manufacturer, String device) {
        String maker = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT);
        String product = device == null ? "" : device.toLowerCase(Locale.ROOT);
        return maker.contains("oculus") || maker.equals("meta")
                || maker.startsWith("meta platforms") || product.contains("quest");
    }

    static boolean enabled(String mode, boolean horizon, boolean hasTouchscreen) {
        // "touch" forces it on and "tv" forces it off; any other mode, null included, defers to
        // automatic(). For example, null with a touchscreen and no horizon gives true.
        return "touch".equals(mode) || (!"tv".equals(mode) && automatic(horizon, hasTouchscreen));
    }

    static boolean automatic(boolean horizon, boolean hasTouchscreen) {
        return !horizon && hasTouchscreen;
    }
}
