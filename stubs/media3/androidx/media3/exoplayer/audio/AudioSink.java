/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Format;

public interface AudioSink {
  int SINK_FORMAT_UNSUPPORTED = 0;
  int SINK_FORMAT_SUPPORTED_DIRECTLY = 2;
  long getCurrentPositionUs(boolean sourceEnded);
  boolean supportsFormat(Format format);
  int getFormatSupport(Format format);
}
