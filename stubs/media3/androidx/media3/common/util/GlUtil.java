/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.common.util;

/** Types only: nothing renders on this host. */
public final class GlUtil {
  private GlUtil() {}
  public static final int HOMOGENEOUS_COORDINATE_VECTOR_SIZE = 4;
  public static float[] getNormalizedCoordinateBounds() { return new float[] {-1, -1, 0, 1, 1, -1, 0, 1, -1, 1, 0, 1, 1, 1, 0, 1}; }
  public static void checkGlError() throws GlException {}

  public static final class GlException extends Exception {
    public GlException(String message) { super(message); }
  }
}
