/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.common;

/** A track's format as a demuxer would report it; this player reports none. */
public final class Format {
  public static final int NO_VALUE = -1;
  public String label, language, codecs, sampleMimeType;
  public int width = NO_VALUE, height = NO_VALUE, bitrate = NO_VALUE, channelCount = NO_VALUE;
}
