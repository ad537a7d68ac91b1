/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
  public final String name;
  public MediaCodecInfo(String name) { this.name = name; }
}
