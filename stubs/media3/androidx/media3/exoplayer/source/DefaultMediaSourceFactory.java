/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

/** Makes sources that the player opens through the given DataSource.Factory chain. */
public final class DefaultMediaSourceFactory implements MediaSource.Factory {
  private final DataSource.Factory dataSourceFactory;

  public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

  @Override public MediaSource createMediaSource(MediaItem mediaItem) { return new Source(mediaItem, dataSourceFactory); }

  public static final class Source implements MediaSource {
    private final MediaItem item;
    public final DataSource.Factory dataSourceFactory;
    Source(MediaItem item, DataSource.Factory dataSourceFactory) { this.item = item; this.dataSourceFactory = dataSourceFactory; }
    @Override public MediaItem getMediaItem() { return item; }
  }
}
