/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.exoplayer.mediacodec;

import java.util.Collections;
import java.util.List;

public interface MediaCodecSelector {
  /** This host has no decoders. */
  MediaCodecSelector DEFAULT = (mimeType, secure, tunneling) -> Collections.emptyList();
  List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder);
}
