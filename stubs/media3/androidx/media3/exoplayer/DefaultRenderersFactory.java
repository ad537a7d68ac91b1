/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

/** Renderer settings, kept as given: this player renders nothing. */
public class DefaultRenderersFactory implements RenderersFactory {
  protected final Context context;
  boolean decoderFallback;
  MediaCodecSelector codecSelector = MediaCodecSelector.DEFAULT;

  public DefaultRenderersFactory(Context context) { this.context = context; }
  public DefaultRenderersFactory setEnableDecoderFallback(boolean enabled) { decoderFallback = enabled; return this; }
  public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector selector) { codecSelector = selector; return this; }

  /** A sink that takes PCM only and has no position until audio reaches it. */
  protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
    return new AudioSink() {
      @Override public long getCurrentPositionUs(boolean sourceEnded) { return Long.MIN_VALUE; }
      @Override public boolean supportsFormat(Format format) { return getFormatSupport(format) != SINK_FORMAT_UNSUPPORTED; }
      @Override public int getFormatSupport(Format format) { return MimeTypes.AUDIO_RAW.equals(format.sampleMimeType) ? SINK_FORMAT_SUPPORTED_DIRECTLY : SINK_FORMAT_UNSUPPORTED; }
    };
  }
}
