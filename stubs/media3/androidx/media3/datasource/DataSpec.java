/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only uri, position, length and headers; Media3's DataSpec also carries the HTTP method and
 * body, key, flags and more.
 */
public final class DataSpec {
  public final Uri uri;
  public final long position, length;
  public final Map<String, String> httpRequestHeaders;

  public DataSpec(Uri uri) { this(uri, 0, C.LENGTH_UNSET, Collections.emptyMap()); }

  public DataSpec(Uri uri, long position, long length, Map<String, String> httpRequestHeaders) {
    this.uri = uri; this.position = position; this.length = length;
    this.httpRequestHeaders = Collections.unmodifiableMap(new HashMap<>(httpRequestHeaders));
  }

  public DataSpec withAdditionalHeaders(Map<String, String> additionalHeaders) {
    Map<String, String> headers = new HashMap<>(httpRequestHeaders);
    headers.putAll(additionalHeaders);
    return new DataSpec(uri, position, length, headers);
  }
}
