/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;

/** Types only: nothing renders on this host. */
public interface GlShaderProgram {
  void release() throws VideoFrameProcessingException;
}
