/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Format;

public class ForwardingAudioSink implements AudioSink {
  private final AudioSink sink;
  public ForwardingAudioSink(AudioSink sink) { this.sink = sink; }
  @Override public long getCurrentPositionUs(boolean sourceEnded) { return sink.getCurrentPositionUs(sourceEnded); }
  @Override public boolean supportsFormat(Format format) { return sink.supportsFormat(format); }
  @Override public int getFormatSupport(Format format) { return sink.getFormatSupport(format); }
}
