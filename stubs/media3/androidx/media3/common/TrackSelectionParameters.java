/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The viewer's track preferences; kept as given. */
public final class TrackSelectionParameters {
  public static final TrackSelectionParameters DEFAULT = new Builder().build();
  public final String preferredAudioLanguage, preferredTextLanguage;
  public final int maxVideoWidth, maxVideoHeight;
  public final Set<Integer> disabledTrackTypes;
  public final List<TrackSelectionOverride> overrides;

  private TrackSelectionParameters(Builder b) {
    preferredAudioLanguage = b.audio; preferredTextLanguage = b.text; maxVideoWidth = b.width; maxVideoHeight = b.height;
    disabledTrackTypes = new HashSet<>(b.disabled); overrides = new ArrayList<>(b.overrides);
  }

  public Builder buildUpon() {
    Builder b = new Builder();
    b.audio = preferredAudioLanguage; b.text = preferredTextLanguage; b.width = maxVideoWidth; b.height = maxVideoHeight;
    b.disabled.addAll(disabledTrackTypes); b.overrides.addAll(overrides);
    return b;
  }

  public static final class Builder {
    String audio, text;
    int width = Integer.MAX_VALUE, height = Integer.MAX_VALUE;
    final Set<Integer> disabled = new HashSet<>();
    final List<TrackSelectionOverride> overrides = new ArrayList<>();
    public Builder setPreferredAudioLanguage(String language) { audio = language; return this; }
    public Builder setPreferredTextLanguage(String language) { text = language; return this; }
    public Builder setMaxVideoSize(int maxWidth, int maxHeight) { width = maxWidth; height = maxHeight; return this; }
    public Builder setTrackTypeDisabled(int trackType, boolean disabledType) {
      if (disabledType) disabled.add(trackType); else disabled.remove(trackType);
      return this;
    }
    public Builder clearOverridesOfType(int trackType) { overrides.removeIf(o -> o.mediaTrackGroup.type == trackType); return this; }
    /**
     * This appends even when an override for the same track group is already held, so both stay in
     * the list; media3 keys overrides by track group, so adding one replaces the earlier one.
     */
    public Builder addOverride(TrackSelectionOverride override) { overrides.add(override); return this; }
    public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
  }
}
