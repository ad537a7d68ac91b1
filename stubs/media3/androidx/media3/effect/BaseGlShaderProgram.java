/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Size;

/** Types only: nothing renders on this host. */
public abstract class BaseGlShaderProgram implements GlShaderProgram {
  protected BaseGlShaderProgram(boolean useHighPrecisionColorComponents, int texturePoolCapacity) {}
  public abstract Size configure(int inputWidth, int inputHeight) throws VideoFrameProcessingException;
  public abstract void drawFrame(int inputTexId, long presentationTimeUs) throws VideoFrameProcessingException;
  @Override public void release() throws VideoFrameProcessingException {}
}
