/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.common;

public final class MimeTypes {
  private MimeTypes() {}
  public static final String AUDIO_RAW = "audio/raw";
}
