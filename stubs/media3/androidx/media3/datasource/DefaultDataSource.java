/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;
import androidx.media3.common.C;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads file:, content: and asset: itself and hands every other scheme to the base source. */
public final class DefaultDataSource implements DataSource {
  private final Context context;
  private final DataSource base;
  private DataSource baseOpen;
  private InputStream input;
  private Uri uri;
  private long remaining;

  public DefaultDataSource(Context context, DataSource base) { this.context = context.getApplicationContext(); this.base = base; }

  @Override public long open(DataSpec dataSpec) throws IOException {
    String scheme = dataSpec.uri.getScheme();
    uri = dataSpec.uri;
    long available;
    // A file: path under /android_asset/ is opened as a plain file here, while Media3 sends it to
    // its asset reader; data: and udp: URIs go to the base source here instead of Media3's own
    // readers for them.
    if (scheme == null || "file".equals(scheme)) {
      FileInputStream file = new FileInputStream(dataSpec.uri.getPath());
      input = file; available = file.getChannel().size();
    } else if ("content".equals(scheme) || "android.resource".equals(scheme)) {
      input = context.getContentResolver().openInputStream(dataSpec.uri);
      if (input == null) throw new IOException("Could not open " + dataSpec.uri);
      // Content and asset sources report an unset length here, which makes ExoPlayer's load() mark
      // a non-playlist item unseekable; Media3 reports the length it can find for them.
      available = C.LENGTH_UNSET;
    } else if ("asset".equals(scheme)) {
      input = context.getAssets().open(dataSpec.uri.getPath().replaceFirst("^/(android_asset/)?", ""));
      available = C.LENGTH_UNSET;
    } else {
      baseOpen = base;
      return base.open(dataSpec);
    }
    if (input.skip(dataSpec.position) < dataSpec.position && dataSpec.position > 0) throw new IOException("Position is beyond the end of " + uri);
    if (available != C.LENGTH_UNSET) available -= dataSpec.position;
    remaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : available;
    return remaining;
  }

  @Override public int read(byte[] buffer, int offset, int length) throws IOException {
    if (baseOpen != null) return baseOpen.read(buffer, offset, length);
    if (length == 0) return 0;
    if (remaining == 0) return C.RESULT_END_OF_INPUT;
    int read = input.read(buffer, offset, remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining));
    if (read < 0) return C.RESULT_END_OF_INPUT;
    if (remaining != C.LENGTH_UNSET) remaining -= read;
    return read;
  }

  @Override public Uri getUri() { return baseOpen != null ? baseOpen.getUri() : uri; }

  @Override public void close() throws IOException {
    try {
      if (baseOpen != null) baseOpen.close();
      if (input != null) input.close();
    } finally { baseOpen = null; input = null; uri = null; }
  }

  public static final class Factory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory baseFactory;
    public Factory(Context context, DataSource.Factory baseFactory) { this.context = context; this.baseFactory = baseFactory; }
    @Override public DefaultDataSource createDataSource() { return new DefaultDataSource(context, baseFactory.createDataSource()); }
  }
}
