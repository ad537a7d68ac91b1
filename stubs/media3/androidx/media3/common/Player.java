/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.common;

/**
 * Only constants and six listener callbacks; media3's Player also declares playback methods.
 */
public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;
  int PLAYBACK_SUPPRESSION_REASON_NONE = 0;
  int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
  int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;

  interface Listener {
    default void onIsPlayingChanged(boolean isPlaying) {}
    default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
    default void onPlaybackStateChanged(int playbackState) {}
    default void onTimelineChanged(Timeline timeline, int reason) {}
    default void onPlayerError(PlaybackException error) {}
    default void onRenderedFirstFrame() {}
  }
}
