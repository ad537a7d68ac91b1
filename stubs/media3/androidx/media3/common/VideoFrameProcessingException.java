/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.common;

public final class VideoFrameProcessingException extends Exception {
  public final long presentationTimeUs;
  public VideoFrameProcessingException(Throwable cause) { this(cause, C.TIME_UNSET); }
  public VideoFrameProcessingException(Throwable cause, long presentationTimeUs) { super(cause); this.presentationTimeUs = presentationTimeUs; }
}
