/*
 * Turns an axis value into -1, 0 or 1, with a dead zone between ±0.55.
 */
package tv.veldedor;

final class VrSeekInput {
    static int direction(float x) {
        return x <= -0.55f ? -1 : x >= 0.55f ? 1 : 0;
    }
}
