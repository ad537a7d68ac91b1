/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

/** The tracks of the current item: none until something demuxes it. */
public final class Tracks {
  public static final Tracks EMPTY = new Tracks(Collections.emptyList());
  private final List<Group> groups;
  public Tracks(List<Group> groups) { this.groups = groups; }
  public List<Group> getGroups() { return groups; }

  public static final class Group {
    public final int length;
    private final int type;
    private final TrackGroup group;
    private final boolean[] supported, selected;
    public Group(TrackGroup group, int type, boolean[] supported, boolean[] selected) {
      this.group = group; this.type = type; group.type = type; this.supported = supported; this.selected = selected; length = group.formats.length;
    }
    public int getType() { return type; }
    public boolean isTrackSupported(int index) { return supported[index]; }
    public boolean isTrackSelected(int index) { return selected[index]; }
    public Format getTrackFormat(int index) { return group.formats[index]; }
    public TrackGroup getMediaTrackGroup() { return group; }
  }
}
