/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain player that decodes nothing. prepare() opens the item through its DataSource.Factory
 * chain on a loader thread, reads its first bytes (the whole playlist when it is HLS, whose
 * EXTINF lines give the duration of an on-demand item), closes it and goes to STATE_READY; an
 * IOException leaves it idle with an IO error. Position runs with the clock while playing and the
 * item ends at its duration. Listeners are called on the main looper.
 */
public class ExoPlayer implements Player {
  private final Context context;
  private final MediaSource.Factory mediaSourceFactory;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private final Runnable end = this::ended;
  private MediaSource source;
  private int state = STATE_IDLE, generation;
  private boolean playWhenReady, seekable, released;
  private long positionMs, since, durationMs = C.TIME_UNSET;
  private PlaybackException error;
  private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
  private AudioAttributes audioAttributes;
  private List<Effect> videoEffects;
  private int frameRateStrategy;

  ExoPlayer(Context context, MediaSource.Factory mediaSourceFactory) {
    this.context = context;
    this.mediaSourceFactory = mediaSourceFactory != null ? mediaSourceFactory
        : new DefaultMediaSourceFactory(new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory()));
  }

  public static final class Builder {
    private final Context context;
    private MediaSource.Factory mediaSourceFactory;
    /**
     * The renderers factory is dropped: this player never builds renderers, so a custom audio sink
     * or codec selector set on it has no effect.
     */
    public Builder(Context context, RenderersFactory renderersFactory) { this.context = context; }
    public Builder setMediaSourceFactory(MediaSource.Factory factory) { mediaSourceFactory = factory; return this; }
    /**
     * The load control is ignored, so buffer durations set on it change nothing.
     */
    public Builder setLoadControl(LoadControl loadControl) { return this; }
    public ExoPlayer build() { return new ExoPlayer(context, mediaSourceFactory); }
  }

  public void addListener(Listener listener) { listeners.add(listener); }
  public void setMediaItem(MediaItem item) { setMediaSource(mediaSourceFactory.createMediaSource(item)); }
  public void setMediaSource(MediaSource mediaSource) { source = mediaSource; positionMs = 0; durationMs = C.TIME_UNSET; seekable = false; }
  public void clearMediaItems() { stop(); setMediaSource(null); }

  public void prepare() {
    if (released || source == null || state != STATE_IDLE) return;
    error = null;
    int expected = ++generation;
    MediaSource item = source;
    change(STATE_BUFFERING, playWhenReady, 0);
    new Thread(() -> {
      long[] loaded = null; IOException failure = null;
      try { loaded = load(item); } catch (IOException e) { failure = e; }
      long[] result = loaded; IOException failed = failure;
      main.post(() -> {
        if (expected != generation || released) return;
        if (failed != null) {
          error = new PlaybackException(failed.getMessage(), failed, errorCode(failed));
          change(STATE_IDLE, playWhenReady, 0);
          for (Listener listener : listeners) listener.onPlayerError(error);
          return;
        }
        durationMs = result[0]; seekable = result[1] != 0;
        // Listeners get Timeline.EMPTY, with no window, where Media3 reports a timeline holding
        // the item's window.
        for (Listener listener : listeners) listener.onTimelineChanged(Timeline.EMPTY, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
        change(STATE_READY, playWhenReady, 0);
      });
    }, "ExoPlayer loader").start();
  }

  /** Opens the item, reads its first bytes and closes it: {duration, seekable}. */
  private static long[] load(MediaSource item) throws IOException {
    DataSource data = ((DefaultMediaSourceFactory.Source) item).dataSourceFactory.createDataSource();
    try {
      long length = data.open(new DataSpec(item.getMediaItem().localConfiguration.uri));
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int read; head.size() < 1 << 20 && (read = data.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
        head.write(buffer, 0, read);
        if (head.size() >= 7 && !head.toString(StandardCharsets.ISO_8859_1).startsWith("#EXTM3U")) break;
      }
      if (head.size() == 0) throw new IOException("The stream is empty.");
      String text = head.toString(StandardCharsets.UTF_8);
      // A non-playlist item keeps an unknown duration, so it never reaches STATE_ENDED by itself;
      // Media3 reads the duration from the media.
      if (!text.startsWith("#EXTM3U")) return new long[] {C.TIME_UNSET, length == C.LENGTH_UNSET ? 0 : 1};
      double seconds = 0;
      for (String line : text.split("\r?\n"))
        if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
      boolean onDemand = text.contains("#EXT-X-ENDLIST");
      return new long[] {onDemand ? Math.round(seconds * 1000) : C.TIME_UNSET, onDemand ? 1 : 0};
    } catch (NumberFormatException e) {
      throw new IOException("Malformed playlist", e);
    } finally {
      data.close();
    }
  }

  private static int errorCode(IOException e) {
    if (e instanceof DefaultHttpDataSource.InvalidResponseCodeException) return PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
    if (e instanceof FileNotFoundException) return PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
    if (e instanceof SocketTimeoutException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
    if (e instanceof SocketException || e instanceof UnknownHostException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
    return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
  }

  /** Moves to a new state and play-when-ready, calling the listeners for what changed. */
  private void change(int newState, boolean newPlayWhenReady, int reason) {
    positionMs = getCurrentPosition();
    boolean wasPlaying = isPlaying(), oldPlayWhenReady = playWhenReady;
    int oldState = state;
    state = newState; playWhenReady = newPlayWhenReady; since = SystemClock.elapsedRealtime();
    main.removeCallbacks(end);
    if (isPlaying() && durationMs != C.TIME_UNSET) main.postDelayed(end, Math.max(0, durationMs - positionMs));
    if (oldPlayWhenReady != playWhenReady) for (Listener listener : listeners) listener.onPlayWhenReadyChanged(playWhenReady, reason);
    if (oldState != state) for (Listener listener : listeners) listener.onPlaybackStateChanged(state);
    if (wasPlaying != isPlaying()) for (Listener listener : listeners) listener.onIsPlayingChanged(isPlaying());
  }

  private void ended() { if (state == STATE_READY) { positionMs = durationMs; since = SystemClock.elapsedRealtime(); change(STATE_ENDED, playWhenReady, 0); } }

  public void play() { setPlayWhenReady(true); }
  public void pause() { setPlayWhenReady(false); }
  public void setPlayWhenReady(boolean value) { if (value != playWhenReady) change(state, value, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST); }
  public boolean getPlayWhenReady() { return playWhenReady; }
  public boolean isPlaying() { return playWhenReady && state == STATE_READY; }
  public int getPlaybackState() { return state; }
  public int getPlaybackSuppressionReason() { return PLAYBACK_SUPPRESSION_REASON_NONE; }
  public PlaybackException getPlayerError() { return error; }

  public void seekTo(long position) {
    long target = Math.max(0, durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs));
    since = SystemClock.elapsedRealtime(); positionMs = target;
    change(state == STATE_ENDED && target < durationMs ? STATE_READY : state, playWhenReady, 0);
  }

  public void stop() { generation++; error = null; change(STATE_IDLE, playWhenReady, 0); }

  public void release() { stop(); released = true; listeners.clear(); }

  public long getCurrentPosition() {
    long position = positionMs + (isPlaying() ? SystemClock.elapsedRealtime() - since : 0);
    return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
  }
  /**
   * Nothing is loaded ahead, so the buffered position equals the playback position; Media3 reports
   * how far it has loaded.
   */
  public long getBufferedPosition() { return getCurrentPosition(); }
  public long getDuration() { return durationMs; }
  public boolean isCurrentMediaItemSeekable() { return seekable; }

  /**
   * No tracks, formats or decoder counters exist here: these give empty or null, where Media3
   * reports those of the selected tracks.
   */
  public Tracks getCurrentTracks() { return Tracks.EMPTY; }
  public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }
  public void setTrackSelectionParameters(TrackSelectionParameters parameters) { this.parameters = parameters; }
  /**
   * handleAudioFocus is ignored and no audio focus is requested, unlike Media3, which requests and
   * handles focus when it is true.
   */
  public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) { audioAttributes = attributes; }
  /**
   * Effects and the frame-rate strategy are only stored; nothing applies them.
   */
  public void setVideoEffects(List<Effect> effects) { videoEffects = effects; }
  public void setVideoChangeFrameRateStrategy(int strategy) { frameRateStrategy = strategy; }
  public Format getVideoFormat() { return null; }
  public Format getAudioFormat() { return null; }
  public DecoderCounters getVideoDecoderCounters() { return null; }
  public DecoderCounters getAudioDecoderCounters() { return null; }
}
