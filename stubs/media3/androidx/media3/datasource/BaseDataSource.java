/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.datasource;

/** Keeps the transfer bookkeeping of a source: whether it is open and how many bytes it gave. */
public abstract class BaseDataSource implements DataSource {
  private final boolean isNetwork;
  private DataSpec dataSpec;
  private long bytesTransferred;

  protected BaseDataSource(boolean isNetwork) { this.isNetwork = isNetwork; }

  protected final void transferInitializing(DataSpec dataSpec) { this.dataSpec = null; bytesTransferred = 0; }
  protected final void transferStarted(DataSpec dataSpec) { this.dataSpec = dataSpec; }
  protected final void bytesTransferred(int bytes) { if (dataSpec != null) bytesTransferred += bytes; }
  protected final void transferEnded() { dataSpec = null; }
}
