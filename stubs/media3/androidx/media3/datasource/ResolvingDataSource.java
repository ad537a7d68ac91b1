/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;

/** Lets a resolver rewrite each DataSpec before the upstream source opens it. */
public final class ResolvingDataSource implements DataSource {
  public interface Resolver {
    DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException;
  }

  private final DataSource upstream;
  private final Resolver resolver;

  public ResolvingDataSource(DataSource upstream, Resolver resolver) { this.upstream = upstream; this.resolver = resolver; }

  @Override public long open(DataSpec dataSpec) throws IOException { return upstream.open(resolver.resolveDataSpec(dataSpec)); }
  @Override public int read(byte[] buffer, int offset, int length) throws IOException { return upstream.read(buffer, offset, length); }
  /**
   * Returns the upstream URI as is; Media3's Resolver also has resolveReportedUri, which its
   * getUri passes the URI through.
   */
  @Override public Uri getUri() { return upstream.getUri(); }
  @Override public void close() throws IOException { upstream.close(); }

  public static final class Factory implements DataSource.Factory {
    private final DataSource.Factory upstreamFactory;
    private final Resolver resolver;
    public Factory(DataSource.Factory upstreamFactory, Resolver resolver) { this.upstreamFactory = upstreamFactory; this.resolver = resolver; }
    @Override public ResolvingDataSource createDataSource() { return new ResolvingDataSource(upstreamFactory.createDataSource(), resolver); }
  }
}
