/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.exoplayer;

/** Buffer targets, kept as given; this player buffers nothing ahead. */
public final class DefaultLoadControl implements LoadControl {
  public final int minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, targetBufferBytes;
  public final boolean prioritizeTimeOverSizeThresholds;

  private DefaultLoadControl(Builder b) {
    minBufferMs = b.min; maxBufferMs = b.max; bufferForPlaybackMs = b.start; bufferForPlaybackAfterRebufferMs = b.rebuffer;
    targetBufferBytes = b.bytes; prioritizeTimeOverSizeThresholds = b.prioritizeTime;
  }

  public static final class Builder {
    int min = 50_000, max = 50_000, start = 1_000, rebuffer = 2_000, bytes = -1;
    boolean prioritizeTime;
    /**
     * No range checks here; Media3's builder throws IllegalArgumentException for negative values,
     * a min below the playback thresholds or a max below min.
     */
    public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
      min = minBufferMs; max = maxBufferMs; start = bufferForPlaybackMs; rebuffer = bufferForPlaybackAfterRebufferMs; return this;
    }
    public Builder setTargetBufferBytes(int targetBufferBytes) { bytes = targetBufferBytes; return this; }
    public Builder setPrioritizeTimeOverSizeThresholds(boolean value) { prioritizeTime = value; return this; }
    public DefaultLoadControl build() { return new DefaultLoadControl(this); }
  }
}
