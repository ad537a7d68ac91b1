/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;

public interface DataSource {
  long open(DataSpec dataSpec) throws IOException;
  int read(byte[] buffer, int offset, int length) throws IOException;
  Uri getUri();
  void close() throws IOException;

  interface Factory {
    DataSource createDataSource();
  }
}
