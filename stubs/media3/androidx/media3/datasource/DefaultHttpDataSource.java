/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Reads http and https through HttpURLConnection with the factory's timeouts and user agent. */
public final class DefaultHttpDataSource extends BaseDataSource {
  /** A response whose status is not 2xx. */
  public static final class InvalidResponseCodeException extends IOException {
    public final int responseCode;
    InvalidResponseCodeException(int responseCode) { super("Response code: " + responseCode); this.responseCode = responseCode; }
  }

  private final int connectTimeoutMs, readTimeoutMs;
  private final String userAgent;
  private final boolean allowCrossProtocolRedirects;
  private HttpURLConnection connection;
  private InputStream input;

  private DefaultHttpDataSource(Factory factory) {
    super(true);
    connectTimeoutMs = factory.connectTimeoutMs; readTimeoutMs = factory.readTimeoutMs;
    userAgent = factory.userAgent; allowCrossProtocolRedirects = factory.allowCrossProtocolRedirects;
  }

  @Override public long open(DataSpec dataSpec) throws IOException {
    transferInitializing(dataSpec);
    URL url = new URL(dataSpec.uri.toString());
    for (int redirects = 0; ; redirects++) {
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(connectTimeoutMs);
      connection.setReadTimeout(readTimeoutMs);
      connection.setInstanceFollowRedirects(false);
      if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
      for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
      if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET)
        connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + (dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1)));
      int code = connection.getResponseCode();
      String location = connection.getHeaderField("Location");
      // Any 300 to 308 status with a Location header counts as a redirect here, where Media3
      // follows only 300 to 303, 307 and 308; after 20 redirects the 3xx ends as
      // InvalidResponseCodeException, where Media3 fails with a too-many-redirects error.
      if (code < 300 || code > 308 || location == null || redirects >= 20) {
        if (code < 200 || code > 299) { close(); throw new InvalidResponseCodeException(code); }
        break;
      }
      URL next = new URL(url, location);
      connection.disconnect();
      if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) throw new IOException("Cross-protocol redirect refused: " + next);
      url = next;
    }
    // A 200 answer to a Range request is read from its first byte here; Media3 skips to the
    // requested position itself in that case.
    input = connection.getInputStream();
    transferStarted(dataSpec);
    long length = connection.getContentLengthLong();
    return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : length < 0 ? C.LENGTH_UNSET : length;
  }

  @Override public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) return 0;
    int read = input.read(buffer, offset, length);
    if (read < 0) return C.RESULT_END_OF_INPUT;
    bytesTransferred(read);
    return read;
  }

  @Override public Uri getUri() { return connection == null ? null : Uri.parse(connection.getURL().toString()); }

  @Override public void close() throws IOException {
    try { if (input != null) input.close(); }
    finally {
      if (connection != null) connection.disconnect();
      if (input != null) transferEnded();
      input = null; connection = null;
    }
  }

  public static final class Factory implements DataSource.Factory {
    int connectTimeoutMs = 8_000, readTimeoutMs = 8_000;
    String userAgent;
    boolean allowCrossProtocolRedirects;
    public Factory setConnectTimeoutMs(int value) { connectTimeoutMs = value; return this; }
    public Factory setReadTimeoutMs(int value) { readTimeoutMs = value; return this; }
    public Factory setUserAgent(String value) { userAgent = value; return this; }
    public Factory setAllowCrossProtocolRedirects(boolean value) { allowCrossProtocolRedirects = value; return this; }
    @Override public DefaultHttpDataSource createDataSource() { return new DefaultHttpDataSource(this); }
  }
}
