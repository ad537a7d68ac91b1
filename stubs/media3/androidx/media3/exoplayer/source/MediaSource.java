/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

public interface MediaSource {
  MediaItem getMediaItem();

  interface Factory {
    MediaSource createMediaSource(MediaItem mediaItem);
  }
}
