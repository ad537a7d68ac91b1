/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.common;

public final class TrackSelectionOverride {
  public final TrackGroup mediaTrackGroup;
  public final int trackIndex;
  public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) { this.mediaTrackGroup = mediaTrackGroup; this.trackIndex = trackIndex; }
}
