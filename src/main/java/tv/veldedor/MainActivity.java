/*
 * Runs a full-screen WebView page and a native ExoPlayer side by side, with the page driving
 * playback through a JavaScript bridge. Page calls enter through Bridge.call, which sends player
 * and UI actions to playerCall on the UI thread, pickers and dialogs to their own handlers, and
 * other work to operation on a worker pool. Results go back through reply and sendReply into
 * window.nativeReply, and unsolicited notices go out through event. startPlayer builds or reuses
 * the player, shown either as a preview rectangle behind the transparent page or full screen with
 * its own control panel. monitorLive and onPlayerError watch progress and call recoverPlayback,
 * which for live streams first asks the page for a fresh link, while on-demand positions are saved
 * to preferences and offered back as resume points.
 */
package tv.veldedor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.JSONArray;
import android.app.PictureInPictureParams;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Rational;
import android.view.LayoutInflater;
import android.widget.Toast;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import org.json.JSONException;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.view.KeyEvent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import androidx.media3.common.Tracks;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import android.app.ActivityManager;
import android.os.Environment;
import android.view.InputDevice;
import android.view.inputmethod.InputMethodManager;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.DecoderCounters;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import android.content.ContentResolver;
import android.provider.DocumentsContract;
import android.speech.RecognizerIntent;
import android.webkit.JavascriptInterface;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The activity owns the page, the player frame and every overlay. immersiveMode and
 * theaterAvailable return false here, so every branch that tests them takes its non-theater path.
 */
public class MainActivity extends Activity {
  /**
   * Current player, or null when nothing is loaded. startPlayer reuses it when the settings string
   * is unchanged and releases it otherwise; the stop paths release it and set it to null.
   */
  ExoPlayer player;
  /**
   * Set once enterTheater or returnToPlayer has launched the other activity. It blocks a second
   * switch, and onStop skips theater.pause while it is true.
   */
  private boolean switchingMode;
  private static final int FULLSCREEN_TRANSITION_MS = 200;
  /**
   * Registered in onCreate for screen-on broadcasts, each passed to Startup.wake, and unregistered
   * in onDestroy.
   */
  BroadcastReceiver wakeReceiver;
  /**
   * Program-information panel and its text, created lazily by showProgramInformation and placed at
   * the top of the player frame.
   */
  ScrollView programInfoOverlay;
  TextView programInfoText;
  /**
   * Preview rectangle in pixels, set by updatePreviewBounds only when both sides are positive.
   * Null hides the preview and turns off the zoom animation in canAnimatePreview.
   */
  private FrameLayout.LayoutParams previewBounds;
  /**
   * Non-null while a Multiview is open. The main player is stopped during that time, and
   * monitorLive, onPlayerError and canRecover all hold off recovery while it is set.
   */
  private Multiview multiview;
  /**
   * Activity-result code for speech input. It lies outside 301 to 305, so onActivityResult can
   * tell it apart from the file chooser codes.
   */
  private static final int VOICE_SEARCH_REQUEST = 306;
  /**
   * Bridge request id waiting for a speech result. Non-null means a recognizer is open, and
   * startVoiceSearch refuses a second request.
   */
  String voiceRequestId;
  /**
   * True once the current on-demand item has actually started playing. It gates the vodStarted and
   * vodEnded events and the stop and pause reports sent through reportTraktPlayback.
   */
  private boolean vodStarted;
  /**
   * When true, onStart returns early, onNewIntent only stores the intent, and Back finishes the
   * activity.
   */
  boolean activationScreen;
  /**
   * Copied from inputSettings. When true, canAnimatePreview returns false, so fullscreen changes
   * happen without the zoom animation.
   */
  private boolean reduceMotion;
  /**
   * True while the shrink animation back to the preview runs. updatePreviewBounds then only stores
   * the new rectangle, and the animation's end action applies it.
   */
  private boolean returningToPreview;
  /**
   * Audio clock offset in microseconds, clamped to plus or minus one second. It is written on the
   * UI thread and read by the audio sink on the player's playback thread, so it is volatile to
   * make writes visible there.
   */
  private volatile long audioDelayUs;
  /**
   * Container for the PlayerView, the tap surface, the control panel, the channel banner and the
   * program panel; it is either sized to the preview rectangle or matches the root.
   */
  FrameLayout playerFrame;
  LinearLayout controlRow, playbackActions;
  /**
   * Seek bar and its labels, built by addPlaybackProgress and kept current by refreshProgress.
   */
  SeekBar playbackProgress;
  TextView positionLabel, durationLabel;
  ImageButton seekBackButton, seekForwardButton, playButton;
  /**
   * Its icon and label are swapped by updateControlIcons between start and stop once a worker has
   * checked the active recordings.
   */
  ImageButton recordButton;
  ImageView zapChannelLogo;
  TextView zapChannelName;
  LinearLayout zapChannelOverlay;
  /**
   * Touch swipe state. swipeCandidate is decided on ACTION_DOWN from the current mode, and the
   * start point and time are compared on ACTION_UP to choose a channel step.
   */
  boolean swipeCandidate = false; float swipeX; float swipeY; long swipeAt;
  /**
   * Recent-channel strip state. recentRequest numbers each request sent to the page so stale
   * replies can be dropped, and recentVisible says whether the strip is open.
   */
  RecentChannels recentRow; Button touchRecentButton; int recentRequest = 0; boolean recentVisible = false;
  /**
   * Shows the name of the focused or hovered control, or a hint when the panel is passive.
   */
  TextView controlLabel;

  /**
   * Counter bumped for each channel-change banner. The delayed hide, the fade's end action and the
   * logo load act only if their captured token still equals it.
   */
  int zapChannelToken = 0; Runnable hideZapChannel;
  /**
   * True while the program panel is shown; it stops the auto-hide timer and takes over key
   * handling in dispatchKeyEvent.
   */
  boolean programInfoVisible = false;
  PlayerView playerView;

  /**
   * Joystick seek throttle: the time of the last seek and the direction last acted on. A held
   * stick seeks at most every 300 ms, while a change of direction seeks at once.
   */
  long lastVrSeek = 0; int vrStickDirection = 0;
  /**
   * Request id waiting on a document picker or the folder dialog. Only one may be pending, and it
   * is cleared before the reply is sent.
   */
  String chooserId;
  String chooserMethod;
  /**
   * Stops a second exit dialog from opening while one is already showing.
   */
  boolean exitDialogOpen = false;
  /**
   * True when the controls were opened for use with focus on the play button; false when they are
   * shown passively after a seek or pause key with focus left on the video.
   */
  boolean controlsInteractive = false;
  /**
   * True while a finger drags the seek bar. Progress updates, auto-hide, stall sampling and
   * recovery all wait while it is set.
   */
  boolean scrubbing = false;
  /**
   * vrControls enlarges buttons and adds the tap surface and channel buttons; touchControls
   * enables swipes and the touch recent button and also forces vrControls on in startPlayer.
   */
  boolean vrControls = false, touchControls = false;
  /**
   * Transparent full-size view that turns taps into fullscreen entry or a controls toggle when
   * vrControls is on.
   */
  View vrTapSurface;
  ImageButton vrPreviousButton, vrNextButton, vrHideButton;
  /**
   * When theaterDialog is showing, dispatchKeyEvent hands it every key before any other handling.
   */
  AlertDialog backupTransferDialog, theaterDialog;
  /**
   * Open browser transfer, if any; backupTransfer refuses a second one while this is set.
   */
  BackupTransfer backupTransfer;
  /**
   * Backup data waiting for the save location picker; onActivityResult writes it once a document
   * has been created.
   */
  JSONObject backupPayload;
  TheaterHost theater;
  /**
   * Last inputSettings payload. handleRemappedKey reads the Menu and Play remap entries from it,
   * and onBackPressed reads fullscreenBack.
   */
  private JSONObject remoteSettings = new JSONObject();
  /**
   * Key code whose down press was taken by handleRemappedKey. Its release acts only if it matches,
   * and losing window focus resets it to 0.
   */
  private int remapKey = 0;
  /**
   * Backup accepted from a VIEW intent. It is set on the UI thread and taken once by
   * takePendingBackup on a worker, so it is volatile.
   */
  volatile JSONObject pendingBackup;
  /**
   * First line of the control panel: the title plus the selected audio layout and language.
   */
  TextView audioInfo;
  FrameLayout root;
  /**
   * Resume state. activeResumeKey is empty for items that cannot resume, resumeActive means
   * positions are being saved, resumePending means the resume dialog is open, and lastResumeSaved
   * skips writing the same position twice, with -1 meaning nothing saved yet.
   */
  String activeResumeKey = "";
  boolean resumeActive = false;
  boolean resumePending = false;
  long lastResumeSaved = -1;
  /**
   * Copy of the last play request, later extended with programInfo. Titles, the external player,
   * recording and restarts all read from it.
   */
  JSONObject currentPlayback = new JSONObject();
  /**
   * Creation time for the one-time startupFrame event, taken from elapsedRealtime so clock changes
   * do not affect it.
   */
  long activityStarted = SystemClock.elapsedRealtime();
  boolean startupFrameReported = false;
  /**
   * Time of the last D-pad channel step, used to limit held-key repeats to one step per 250 ms.
   */
  long lastChannelKey = 0;
  /**
   * Channel or item id of the current playback; it keys saved track choices and recording lookups
   * and is cleared by stopFromPlayer.
   */
  String channelId = "";
  /**
   * Kind of the current playback. live and the on-demand kinds movie and episode switch on
   * monitoring, recovery and resume; other kinds get none of these.
   */
  String streamKind = "";
  /**
   * String form of the settings the current player was built with. startPlayer compares it with
   * the next request's settings to decide whether to rebuild, and setting it to empty forces a
   * rebuild.
   */
  String playerConfig = "";
  /**
   * True while a modal dialog opened from the player is showing. It suppresses auto-hide and skips
   * the fullscreen key handling in dispatchKeyEvent.
   */
  boolean trackDialog = false;
  /**
   * io runs network, recording, logo and file work on up to three threads; localIo runs the
   * storage operations named by isLocalOperation one at a time, in the order they were submitted.
   */
  ExecutorService io = Executors.newFixedThreadPool(3);
  ExecutorService localIo = Executors.newSingleThreadExecutor();
  /**
   * Set when the page shows an overlay over the preview area; the preview player is hidden while
   * it is true and not in fullscreen.
   */
  boolean previewBlocked = false;
  /**
   * Whether the player frame currently fills the screen; most control, key and touch handling
   * applies only when it is true.
   */
  boolean fullscreen = false;
  /**
   * True between onStart and onStop. Monitoring, recovery and Multiview resume all require it.
   */
  boolean foreground = false;
  /**
   * Set while a live reconnect request is waiting for the page; player errors and new recovery
   * attempts are ignored meanwhile.
   */
  boolean liveReconnectPending = false;
  /**
   * Live recovery handshake: a token incremented on every request or cancel so only the latest
   * answer counts, the playback generation at request time, and the reason text.
   * searchKeyboardGeneration plays the same role for keyboard requests.
   */
  long liveReconnectToken = 0, liveReconnectGeneration = 0; String liveRecoveryReason = ""; int searchKeyboardGeneration = 0;
  /**
   * Timer that completes the reconnect with the current link if the page has not answered within 8
   * seconds.
   */
  Runnable liveReconnectTimeout;
  /**
   * Reset on each fresh playback; recovery restarts leave it as it is.
   */
  final LiveRecoveryPolicy liveRecovery = new LiveRecoveryPolicy();
  /**
   * Samples playback for stalls and decides whether another retry is allowed. Its attempts count
   * appears in playbackStatus129, the health record and the recovery event.
   */
  final PlaybackRecoveryPolicy playbackRecoveryPolicy = new PlaybackRecoveryPolicy();
  /**
   * Incremented on every startPlayer, so a delayed retry or a live reconnect can tell that the
   * playback it was made for has been replaced.
   */
  long playbackGeneration = 0;
  /**
   * Last on-demand position seen while the player had no error; recoverPlayback passes it with the
   * current position to PlaybackRestart.position.
   */
  long lastKnownPosition = 0;
  /**
   * Buffer and timeout profile. It starts from fixed inputs and is recomputed from the device's
   * memory at each startPlayer.
   */
  PlaybackProfile streamProfile = PlaybackProfile.choose(false, false, 512, 0L);
  /**
   * Code of the open document picker: 301 backup save, 302 restore, 303 folder tree, 304 channel
   * video, 305 local text.
   */
  int fileRequest = 0;
  /**
   * Settings of the current playback; it is never left null, as startPlayer substitutes an empty
   * object.
   */
  JSONObject streamSettings = new JSONObject();
  /**
   * Main-thread handler for every timed UI task: hiding controls, progress updates, the stall
   * monitor, resume saves, banner fades and reconnect timeouts.
   */
  final Handler controlsHandler = new Handler(Looper.getMainLooper());
  /**
   * Set when a Back down closed an overlay, so the matching Back up is swallowed instead of also
   * leaving fullscreen.
   */
  boolean dismissKey = false;
  /**
   * Tracks an OK press made while the controls are hidden, telling a short press from a hold.
   */
  final RemotePlaybackInput remotePress = new RemotePlaybackInput();
  /**
   * Time of the last D-pad seek, used to limit held-key seeking to one step per 250 ms.
   */
  long lastSeekKey = 0;
  WebView web;
  /**
   * Open device sign-in dialog for TraktSync; it is closed before a new one opens and when the
   * activity stops.
   */
  TraktDeviceDialog traktSignIn;
  /**
   * Time of the last periodic pause report sent from saveVodProgress.
   */
  long lastTraktCheckpoint;
  /**
   * Hides every player overlay and stops the progress loop. Clearing scrubbing here lets
   * monitorLive and canRecover resume sampling even if the panel closed mid-drag.
   */
  final Runnable hidePlaybackControls = () -> {
    if (playerView != null) {
      hideRecentChannels(); hideProgramInformation(); playerView.hideController(); controlsInteractive = false; scrubbing = false;
      controlsHandler.removeCallbacks(this.updateProgress);
      if (playbackActions != null) playbackActions.setVisibility(View.GONE);
      // In fullscreen focus goes back to the video view, so no hidden button keeps it.
      if (fullscreen) playerView.requestFocus();
    }
  };
  /**
   * Last action sent to TraktSync.report and whether a completed report has gone out.
   * reportTraktPlayback uses them to drop repeats and anything after completion.
   */
  private String traktPlaybackAction = "";
  private boolean traktPlaybackComplete;

  /**
   * Runs every 10 seconds while resumeActive: it saves the on-demand position and, at most once a
   * minute while playing, sends a pause report carrying the current progress.
   */
  final Runnable saveVodProgress = () -> {
    rememberVodPosition();
    // For example, with the last checkpoint 61 seconds ago and playback running, a pause report
    // goes out and the next one waits at least another 60 seconds.
    if (player != null && player.isPlaying() && isOnDemand() && SystemClock.elapsedRealtime() - lastTraktCheckpoint > 60_000) {
      lastTraktCheckpoint = SystemClock.elapsedRealtime(); reportTraktPlayback("pause", false);
    }
    // Reposts itself only while resuming is active and the activity is alive; the stop paths also
    // remove it explicitly.
    if (resumeActive && player != null && !isDestroyed()) controlsHandler.postDelayed(this.saveVodProgress, 10_000);
  };
  /**
   * Refreshes the seek bar every 500 ms only while fullscreen controls are visible; once they are
   * hidden it stops posting itself.
   */
  final Runnable updateProgress = () -> {
    if (fullscreen && player != null && playbackActions != null && playbackActions.getVisibility() == View.VISIBLE) { refreshProgress(); controlsHandler.postDelayed(this.updateProgress, 500); }
  };
  /**
   * Fires 550 ms after OK went down with the controls hidden; remotePress.showMenu decides whether
   * that press counts as a hold that opens the controls.
   */
  final Runnable revealRemoteControls = () -> { if (fullscreen && player != null && remotePress.showMenu()) showControls(); };
  /**
   * Stall watchdog on the main thread, run every 2 seconds. It works out whether playback should
   * be progressing, samples the position, and for live streams also the rendered buffer count,
   * then asks for recovery when the policy reports a stall.
   */
  final Runnable monitorLive = new Runnable() {
    @Override public void run() {
      try {
        // A local copy keeps the whole sample on one player, even if recovery replaces the field
        // during this run.
        ExoPlayer tunedPlayer = player;
        if (tunedPlayer == null) return;
        int state = tunedPlayer.getPlaybackState();
        // The on-demand position is recorded only while the player has no error, so a failed
        // player cannot overwrite the last good position.
        if (isOnDemand() && tunedPlayer.getPlayerError() == null) lastKnownPosition = Math.max(0, tunedPlayer.getCurrentPosition());
        // Progress is expected only in the foreground, outside Multiview, scrubbing, the resume
        // dialog and a pending reconnect, with play requested, nothing suppressing playback, no
        // error, and the player ready or buffering; a live stream that reached ENDED also counts
        // as expected to play.
        boolean expectedPlayback = !liveReconnectPending && foreground && monitoredPlayback() && multiview == null && !resumePending && !scrubbing &&
            tunedPlayer.getPlayWhenReady() && tunedPlayer.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE &&
            tunedPlayer.getPlayerError() == null && (state == Player.STATE_READY || state == Player.STATE_BUFFERING || ("live".equals(streamKind) && state == Player.STATE_ENDED));
        // Live samples add the rendered output buffer count from liveOutput; both kinds tell the
        // policy whether the player is outside READY.
        boolean stalled = "live".equals(streamKind) ?
          playbackRecoveryPolicy.sampleLive(SystemClock.elapsedRealtime(), tunedPlayer.getCurrentPosition(), expectedPlayback,
              state != Player.STATE_READY, liveOutput()) :
          playbackRecoveryPolicy.sample(SystemClock.elapsedRealtime(), tunedPlayer.getCurrentPosition(), expectedPlayback, state != Player.STATE_READY);
        // The reason text ends up in the health record and in the playbackRecovery126 event, so
        // buffering stalls can be told apart from frozen positions.
        if (stalled) recoverPlayback(state == Player.STATE_BUFFERING ? "buffering without progress" :
            ("live".equals(streamKind) ? "live output or playback position stopped" : "playback position stopped"));
      } finally {
        // Removing before reposting keeps at most one pending copy, since onStart and startPlayer
        // also remove before posting.
        controlsHandler.removeCallbacks(this);
        // The loop ends when the app leaves the foreground, the player goes away or the kind is
        // neither live nor on-demand; startPlayer and onStart start it again.
        if (foreground && player != null && monitoredPlayback()) controlsHandler.postDelayed(this, 2_000);
      }
    }
  };

  /**
   * Builds the view tree: a root frame holding the page and, behind it, the player frame, which
   * setFullscreen later moves to the front.
   */
  @Override public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    ExitDiagnostics.beginSession(this);
    // Television devices are locked to landscape; phones and tablets keep their normal rotation.
    if (isTelevision()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // The screen stays on while the activity is visible, which covers long stretches of playback
    // without input.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Sticky immersive mode hides the status and navigation bars; a swipe shows them only briefly.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(11, 17, 27));
    web = new WebView(this);
    // The page is transparent, so the preview player behind it shows through wherever the page
    // draws nothing.
    web.setBackgroundColor(Color.TRANSPARENT);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
    // File and content access are off and mixed content is refused; the bundled page still loads,
    // since android_asset URLs are exempt from the file access setting.
    settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
    // Media inside the page may start without a user gesture.
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Exposes Bridge as window.Android; its call method is the only entry point for page requests.
    web.addJavascriptInterface(new Bridge(), "Android");
    web.setWebViewClient(new WebViewClient() {
      // Focus moves to the page once it has loaded, so the remote's D-pad drives it.
      @Override public void onPageFinished(WebView view, String url) { web.requestFocus(); }
      // When the renderer dies, the failure is stored in the health preferences, the dead view is
      // removed and destroyed, playback pauses, and a dialog offers to recreate the activity.
      // Returning true tells WebView the app has handled it, so the app process is not killed.
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        getSharedPreferences("health", MODE_PRIVATE).edit().putString("lastFailure", detail.didCrash()
            ? "TV interface renderer crashed"
            : "TV interface renderer was stopped by Android (possible memory pressure)"
        ).putLong("at", System.currentTimeMillis()).apply();
        // web is set to null so reply, sendReply, event and onBackPressed all skip the dead view
        // from now on.
        root.removeView(view); view.destroy(); web = null; if (player != null) player.pause();
        new TheaterDialogBuilder(MainActivity.this).setTitle("Reload Prometheus")
            .setMessage("The TV interface stopped. Reload to return to your saved channels.")
            .setCancelable(false).setPositiveButton("Reload", (dialog, which) -> recreate()).show();
        return true;
      }
      // Returning true blocks every navigation away from the loaded page; links inside it do not
      // open.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
    });
    root.addView(web, new FrameLayout.LayoutParams(-1, -1));
    playerFrame = new FrameLayout(this); playerFrame.setBackgroundColor(Color.BLACK);
    // The PlayerView's own controller is switched off; the activity draws its own control panel in
    // playbackActions.
    playerView = inflateTheaterPlayer(this); playerView.setUseController(false); playerView.setControllerAutoShow(false);
    // In fullscreen a tap toggles the custom controls; in preview it does nothing.
    playerView.setOnClickListener(view -> { if (fullscreen) { if (controlsInteractive) hidePlaybackControls.run(); else showControls(); } });
    playerView.setControllerShowTimeoutMs(4000);
    // Not focusable until fullscreen, so the preview never takes D-pad focus from the page.
    playerView.setFocusable(false);
    playerFrame.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
    // The player frame starts hidden, and the page is brought back to the front so it sits above
    // the preview.
    playerFrame.setVisibility(FrameLayout.GONE); root.addView(playerFrame); root.bringChildToFront(web); setContentView(root);
    // TheaterHost is created only in immersive mode, which is off here.
    if (immersiveMode()) theater = new TheaterHost(this);
    // TrialPolicy.open loads the bundled page into the WebView.
    TrialPolicy.open(this, web, "file:///android_asset/index.html");
    wakeReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) { Startup.wake(context, intent); }
    };
    IntentFilter wake = new IntentFilter(Intent.ACTION_SCREEN_ON);
    // RECEIVER_NOT_EXPORTED exists from API 33, so older releases use the plain overload; either
    // way only screen-on broadcasts reach Startup.wake.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(wakeReceiver, wake, RECEIVER_NOT_EXPORTED); else registerReceiver(wakeReceiver, wake);
  }

  /**
   * Wraps a result as ok with value, or not ok with error, using JSON null for a null value, and
   * hands it to sendReply on the UI thread, so it may be called from any thread. For example,
   * reply with ok true and value 3 sends the text {"ok":true,"value":3}.
   */
  void reply(String id, boolean ok, Object value) {
    if (isDestroyed() || web == null) return;
    try {
      String result = new JSONObject().put("ok", ok).put(ok ? "value" : "error", value == null ? JSONObject.NULL : value).toString();
      runOnUiThread(() -> sendReply(id, result, 0));
    } catch (Exception ignored) {}
  }
  // Replies larger than 96 KiB are sent to the page in consecutive chunks.
  void sendReply(String id, String result, int offset) {
    // Checked again on the UI thread, because the activity or page may be gone by the time a chunk
    // is due.
    if (isDestroyed() || web == null) return;
    // Small results are embedded as a JSON literal in one call. Larger ones are quoted as string
    // pieces that the page joins, with the last flag true only on the final piece.
    if (result.length() <= 96 * 1024) { web.evaluateJavascript("window.nativeReply(" + JSONObject.quote(id) + "," + result + ");", null); return; }
    // For a 200,000-character result the pieces are 0 to 98,304, 98,304 to 196,608, then 196,608
    // to 200,000, and only the third is marked last.
    int next = Math.min(result.length(), offset + 96 * 1024);
    String piece = "window.nativeReplyChunk(" + JSONObject.quote(id) + "," + JSONObject.quote(result.substring(offset, next)) + "," + (next == result.length()) + ");";
    // The next piece is posted only after the page has evaluated this one, so pieces arrive in
    // order and no more than one script call is queued at a time.
    web.evaluateJavascript(piece, ignored -> { if (next < result.length()) controlsHandler.post(() -> sendReply(id, result, next)); });
  }
  /**
   * Pushes an unsolicited notice to window.nativeEvent on the UI thread; data is inserted as a
   * JSON literal and the name is quoted.
   */
  void event(String name, JSONObject data) {
    runOnUiThread(() -> { if (!isDestroyed() && web != null) web.evaluateJavascript("window.nativeEvent(" + JSONObject.quote(name) + "," + data + ");", null); });
  }

  /**
   * Names the operations that Bridge.call sends to the single localIo thread; every other
   * operation shares the io pool. Running these storage reads and writes on one thread keeps them
   * in the order the page sent them.
   */
  static boolean isLocalOperation(String command) {
    return Arrays.asList("startupLive", "load", "save", "cacheRead", "cacheWrite", "cacheDelete", "catalogParts", "catalogLookup",
        "catalogMatches", "guideQuery", "guideChannelSearch", "guideProgramSearch129", "savedGuide", "takePendingBackup", "deviceInfo", "health", "screenStage", "vodHistory", "removeVodHistory").contains(command);
  }

  /**
   * A device counts as a television if its UI mode says so or it has the leanback feature; either
   * is enough.
   */
  boolean isTelevision() { return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK); }


    /**
     * trialStatus and trialBuy run before TrialPolicy.guard, so they stay reachable whatever the
     * guard decides; Startup and Theme are tried before the switch, and debrid actions are
     * refused before it.
     */
    Object operation(String action, JSONObject request) throws Exception {
        if ("trialStatus".equals(action)) return TrialPolicy.status(this);
        if ("trialBuy".equals(action)) return TrialPolicy.buy(this);
        // If the guard throws, Bridge.call replies with its message and none of the code below
        // runs.
        TrialPolicy.guard(this, action, request);
        if (Startup.handles(action)) return Startup.handle(this, action, request);
        if (Theme.handles(action)) return Theme.handle(this, action, request);
        if (action.startsWith("debrid") || action.equals("openAnyDebrid"))
            throw new UnsupportedOperationException("Unavailable in this IPTV edition");
        switch (action) {
            case "editionInfo": return TrialPolicy.status(this);
            // Returns the saved state if there is one; otherwise a single legacy service entry
            // becomes a one-profile list, and null is returned when neither exists.
            case "load": {
                JSONObject profiles = Vault.read(this, "state");
                if (profiles != null) return profiles;
                JSONObject legacy = Store.read(this).optJSONObject("service");
                if (legacy == null) return null;
                // The two named legacy types map to their lower-case ids, and any other type
                // becomes m3u.
                JSONObject profile = new JSONObject().put("id","migrated-service").put("name","My TV service")
                    .put("type", legacy.optString("type").equals("Xtream") ? "xtream" : (legacy.optString("type").equals("Stalker") ? "stalker" : "m3u"))
                    .put("url", legacy.optString("server")).put("username", legacy.optString("user"))
                    .put("password", legacy.optString("password")).put("mac", legacy.optString("mac")).put("epg", legacy.optString("epg"));
                return new JSONObject().put("services", new JSONArray().put(profile));
            }
            // The state object replaces the stored one as a whole; it is not merged.
            case "save": Vault.write(this, "state", request.getJSONObject("state")); return true;
            // Hands the restored backup over once: the field is cleared as it is read, so a second
            // call returns null.
            case "takePendingBackup": {
                JSONObject value = pendingBackup; pendingBackup = null; return value;
            }
            // Keys that CatalogStore accepts are read from it, and all other keys come from Vault.
            case "cacheRead": {
                String cacheKey = request.getString("key");
                return CatalogStore.accepts(cacheKey) ? CatalogStore.read(this, cacheKey) : Vault.read(this, cacheKey);
            }
            case "startupLive": return CatalogStore.startup(this, request);
            case "catalogParts": return CatalogStore.parts(this, request);
            // Writes go to the same store that cacheRead would read the key from, decided by
            // CatalogStore.accepts.
            case "cacheWrite": {
                String cacheKey = request.getString("key");
                boolean startup = CatalogStore.accepts(cacheKey);
                JSONObject data = request.getJSONObject("value");
                if (startup) CatalogStore.write(this, cacheKey, data);
                else Vault.write(this, cacheKey, data);
                return true;
            }
            case "cacheDelete": {
                String cacheKey = request.getString("key");
                // Only keys beginning with library- may be deleted; anything else fails with an
                // IOException and nothing is removed.
                if (!cacheKey.startsWith("library-")) throw new IOException("Only library cache parts can be removed.");
                return CatalogStore.delete(this, cacheKey);
            }
            case "catalogLookup": return CatalogStore.lookup(this, request);
            case "catalogMatches": return CatalogStore.matches(this, request);
            case "guide": return GuideFetch.fetch(this, request);
            case "scheduleRecording": return RecordingSchedule.add(this, request);
            case "scheduledRecordings": return RecordingSchedule.rows(this);
            case "cancelScheduled": RecordingSchedule.cancel(this, request.getString("id")); return true;
            case "seriesRules": return SeriesRecording.rules(this);
            case "addSeriesRule": return SeriesRecording.add(this, request);
            case "syncSeriesRule": return SeriesRecording.sync(this, request);
            case "removeSeriesRule": SeriesRecording.remove(this, request.getString("id")); return true;
            case "guideQuery": return GuideStore.query(this, request);
            case "guideProgramSearch129": return GuideStore.searchPrograms(this, request);
            case "guideChannelSearch": return GuideStore.searchChannels(this, request);
            case "savedGuide": return GuideStore.saved(this, request.getString("key"));
            case "clearCache": return GuideCacheFiles.clear(getFilesDir()) + GuideStore.clear(this);
            case "traktStatus": TraktSync.retryPending(this); return TraktSync.connected(this);
            case "traktSyncStatus": return TraktSync.status(this);
            case "traktPlayback": return TraktSync.playback(this, request);
            case "traktList": return TraktSync.list(this, request.optString("kind"), request.optBoolean("history"));
            case "traktDisconnect": TraktSync.disconnect(this); return true;
            case "traktContinue": return TraktSync.continueWatching(this, request.optString("kind"));
            case "vodHistory": return VodHistory.list(vodResumePrefs());
            case "removeVodHistory": VodHistory.remove(vodResumePrefs(), request.optString("key")); return true;
            // Rows still marked recording whose id is not in RecordService.active are reported to
            // the page as interrupted.
            case "recordings": {
                JSONArray rows = RecordService.list(this);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if ("recording".equals(row.optString("status")) && !RecordService.active.containsKey(row.optString("id")))
                        row.put("status", "interrupted");
                }
                return rows;
            }
            case "saveSmbFolder": return SmbRecordingStorage.save(this, request);
            case "recordStart": {
                // A fresh random UUID becomes the recording id; it is put into the request for the
                // service and returned to the page.
                String recordingId = UUID.randomUUID().toString();
                request.put("id", recordingId);
                // On API 33 and later, notification permission is requested on the UI thread if
                // missing, but the foreground service is started whatever the answer.
                if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                    runOnUiThread(() -> requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 201));
                startForegroundService(new Intent(this, RecordService.class).putExtra("args", request.toString()));
                return new JSONObject().put("id", recordingId);
            }
            case "recordStop": RecordService.stop(request.getString("id")); return true;
            case "recordDelete": RecordService.delete(this, request.getString("id")); return true;
            case "labExport": {
                String report = request.getString("text");
                // Reports are limited to 100,000 characters, and saving to Downloads needs API 29
                // or later; older releases are told to copy instead.
                if (report.length() > 100000) throw new IOException("Report too large.");
                if (Build.VERSION.SDK_INT < 29) throw new IOException("Use Copy report on this Android version.");
                String name = "Prometheus-Diagnostics-" + System.currentTimeMillis() + ".txt";
                BackupDownloads.save(getContentResolver(), name, report.getBytes(StandardCharsets.UTF_8));
                return new JSONObject().put("message", "Saved " + name + " to Downloads / Prometheus");
            }
            case "request": return Net.request(request);
            // The target buffer is reported in MiB and as 0 when the profile's target is negative;
            // for example, 67,108,864 bytes gives 64.
            case "deviceInfo": return Performance.enrich(this, new JSONObject()
                .put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL).put("androidRelease", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT).put("package", getPackageName())
                .put("webView", WebView.getCurrentWebViewPackage() == null ? "unknown" : WebView.getCurrentWebViewPackage().versionName)
                .put("theaterEdition", false).put("theater", immersiveMode()).put("theaterAvailable", theaterAvailable())
                .put("nativeTextEntry", TouchInputPolicy.nativeTextEntry(Build.MANUFACTURER, Build.MODEL))
                .put("television", isTelevision()).put("playbackConstrained", playbackProfile().constrained)
                .put("playbackTargetBufferMiB", playbackProfile().targetBytes < 0 ? 0 : playbackProfile().targetBytes / 1048576)
                .put("automaticTouch", TouchInputPolicy.automatic(isTelevision(), getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))));
            // Adds the last stored failure message and its time to the exit diagnostics; 0 means
            // no failure has been recorded.
            case "health": return ExitDiagnostics.collect(this)
                .put("message", getSharedPreferences("health", MODE_PRIVATE).getString("lastFailure", ""))
                .put("at", getSharedPreferences("health", MODE_PRIVATE).getLong("at", 0));
            case "screenStage": ExitDiagnostics.stage(this, request); return true;
            case "castPhoto": return CastPhoto.fetch(this, request);
            case "verifyParentalPin": return ParentalPin.verify(request.optString("pin"), request.optJSONObject("stored"));
            case "createParentalPin": return ParentalPin.create(request.optString("pin"));
            // Unknown actions fail here, unlike playerCall, which answers true.
            default: throw new IOException("Unknown app operation.");
        }
    }

    /**
     * Handles the page's player and UI calls on the UI thread after TrialPolicy.guard. Unknown
     * actions return true instead of failing.
     */
    Object playerCall(String action, JSONObject request) throws Exception {
        TrialPolicy.guard(this, action, request);
        switch (action) {
            // Fullscreen is entered only after startPlayer has built the player, because
            // setFullscreen ignores an entry request while there is none.
            case "play": startPlayer(request); if (request.optBoolean("fullscreen")) setFullscreen(true); return true;
            // Plays a stored recording by its uri in fullscreen with kind recording, which
            // isOnDemand and monitoredPlayback both leave out, so it gets no stall monitoring,
            // recovery or resume point.
            case "recordPlay": {
                JSONObject row = RecordService.find(this, request.getString("id"));
                startPlayer(new JSONObject().put("url", row.getString("uri")).put("title", row.optString("title"))
                    .put("kind", "recording").put("settings", request.optJSONObject("settings")));
                setFullscreen(true); return true;
            }
            case "preview": updatePreviewBounds(request); return true;
            // Releases the player like stopFromPlayer does but sends no playbackStopped event and
            // keeps channelId and streamKind.
            case "stop":
                cancelLiveReconnect(); cancelFullscreenTransition();
                previewBounds = null; rememberVodPosition(); resumeActive = false; resumePending = false;
                controlsHandler.removeCallbacks(saveVodProgress);
                if (player != null) { player.release(); player = null; }
                playerFrame.setVisibility(View.GONE); if (fullscreen) setFullscreen(false); return true;
            // Answers a live reconnect request with a fresh stream; the reply is false if the
            // token is stale or recovery no longer applies.
            case "liveReconnect132":
                return completeLiveReconnect(request.optLong("token"), request.optJSONObject("stream"));
            case "cancelLiveReconnect132":
                // Cancels only when the token matches the outstanding request, so a late cancel
                // cannot abort a newer one.
                if (request.optLong("token") == liveReconnectToken) cancelLiveReconnect();
                return true;
            case "overlay":
                // In preview the player hides at once when an overlay appears; it reappears with
                // the next preview rectangle.
                previewBlocked = request.optBoolean("visible");
                if (previewBlocked && !fullscreen) playerFrame.setVisibility(View.GONE); return true;
            // The preview clip is cleared so the whole frame shows before entering fullscreen.
            case "fullscreen": playerFrame.setClipBounds(null); setFullscreen(true); return true;
            case "leaveFullscreen": setFullscreen(false); return true;
            case "recentChannels128":
                // Only apply rows answering the latest request while the live panel is still open.
                if (request.optInt("request") == recentRequest && recentVisible && fullscreen && "live".equals(streamKind))
                    recentRow.setRows(request.optJSONArray("rows"));
                return true;
            case "pauseToggle":
                // Toggles the requested play state; the player itself decides whether it can
                // actually play.
                if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady()); return true;
            case "exitTheater":
                // With immersiveMode returning false here, this always throws.
                if (!immersiveMode()) throw new IllegalStateException("Theater Mode is already off.");
                returnToPlayer(); return true;
            case "enterTheater":
                enterTheater(); return true;
            case "theaterSettings":
                // Fails while the theater is missing or not yet active, so the page can retry
                // later.
                if (theater == null || !theater.active()) throw new IllegalStateException("The theater is still opening.");
                theater.settings(); return true;
            case "multiview": showMultiview(request.getJSONArray("streams")); return true;
            // Snapshot for the page's diagnostics. Positions are clamped to at least 0, and
            // bufferedMs is the buffered position minus the current one, for example 45,000 minus
            // 30,000 gives 15,000.
            case "playbackStatus129": return new JSONObject().put("kind", streamKind)
                .put("playerState", player == null ? 0 : player.getPlaybackState())
                .put("playing", player != null && player.isPlaying()).put("positionMs", player == null ? 0L : Math.max(0L, player.getCurrentPosition()))
                .put("bufferedMs", player == null ? 0L : Math.max(0L, player.getBufferedPosition() - player.getCurrentPosition()))
                .put("liveOutputBuffers", liveOutput())
                .put("liveLinkRefreshPending", liveReconnectPending)
                .put("recoveryReason", liveRecoveryReason)
                .put("recoveryAttempts", playbackRecoveryPolicy.attempts)
                .put("constrainedTv", playbackProfile().constrained)
                .put("targetBufferMiB", playbackProfile().targetBytes < 0 ? 0 : playbackProfile().targetBytes / 1048576);
            case "programInfo":
                // Stores the latest program details in currentPlayback and redraws the panel only
                // if it is open.
                currentPlayback.put("programInfo", request);
                if (programInfoVisible) updateProgramInformation();
                return true;
            case "clipboardHasText": {
                ClipboardManager clip = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData data = clip == null ? null : clip.getPrimaryClip();
                // True only when the first clip item has non-empty text; images or URIs alone
                // count as no text.
                return data != null && data.getItemCount() > 0 && data.getItemAt(0).getText() != null && data.getItemAt(0).getText().length() > 0;
            }
            case "clipboardRead": {
                ClipboardManager clip = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData data = clip == null ? null : clip.getPrimaryClip();
                if (data == null || data.getItemCount() == 0) return "";
                CharSequence text = data.getItemAt(0).getText();
                if (text == null) return "";
                // Text over 1,048,576 characters is refused, so a pasted playlist of that size
                // fails with a hint.
                if (text.length() > 1048576) throw new IllegalArgumentException("Clipboard text is too large. Copy the playlist URL instead.");
                return text.toString();
            }
            case "overlayPermission":
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
                return true;
            case "alarmPermission":
                // Exact-alarm settings exist from API 31; on older releases the call just returns
                // true.
                if (Build.VERSION.SDK_INT >= 31) startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName())));
                return true;
            case "startupSettings":
                // Stores whether to start at boot and at screen wake; Startup reads these flags.
                getSharedPreferences("startup", MODE_PRIVATE).edit()
                    .putBoolean("boot", request.optBoolean("bootStart")).putBoolean("wake", request.optBoolean("wakeStart")).apply();
                return true;
            case "traktConnect":
                // Any previous sign-in dialog is closed first, so only one is open at a time.
                if (traktSignIn != null) traktSignIn.close();
                traktSignIn = new TraktDeviceDialog(this);
                traktSignIn.show();
                return true;
            case "inputSettings":
                // Applies input and appearance settings to the running session. playerConfig is
                // set to the updated settings string, which startPlayer compares with the next
                // request's settings.
                remoteSettings = request; reduceMotion = request.optBoolean("reduceMotion");
                touchControls = request.optBoolean("touchControls", false);
                vrControls = request.optBoolean("vrControls", false);
                streamSettings.put("vrControls", vrControls);
                streamSettings.put("swipeChannels", request.optBoolean("swipeChannels"));
                streamSettings.put("appearanceStyle", request.optString("appearanceStyle", "classic"));
                streamSettings.put("disableGlassEffects", request.optBoolean("disableGlassEffects"));
                if (player != null) playerConfig = streamSettings.toString();
                configureInput(); return true;
            case "labClipboard":
                ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                    ClipData.newPlainText("Prometheus performance report", request.getString("text")));
                return true;
            // Debrid actions are refused here as well as in operation.
            case "openAnyDebrid": throw new IOException("Unavailable in this edition");
            // Unknown actions succeed quietly.
            default: return true;
        }
    }

    /**
     * Starts TheaterActivity in a new task and then removes this task; the on-demand position is
     * saved first because this activity is about to finish.
     */
    private void enterTheater() {
        // Throws unless the theater is available and not already active; theaterAvailable returns
        // false here, so this always throws.
        if (!theaterAvailable() || immersiveMode()) throw new IllegalStateException("Theater Mode is available on supported Meta Quest headsets.");
        // A switch already under way, or a call while in the background, makes this a no-op.
        if (switchingMode || !foreground) return;
        rememberVodPosition();
        startActivity(new Intent(this, TheaterActivity.class).setAction(Intent.ACTION_MAIN)
            .addCategory("com.oculus.intent.category.VR").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // switchingMode is set before finishing, so onStop, which runs as this task is removed,
        // leaves the theater unpaused.
        switchingMode = true;
        if (player != null) player.pause();
        finishAndRemoveTask();
    }
    /**
     * Leaves the theater by asking the home activity to launch the 2D panel through a one-shot
     * PendingIntent, then stops the theater and removes this task.
     */
    void returnToPlayer() {
        if (!immersiveMode() || switchingMode) return;
        rememberVodPosition();
        Intent panel = new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN)
            .addCategory("com.oculus.intent.category.2D").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets the pending intent fire once, FLAG_UPDATE_CURRENT refreshes an
        // existing one's extras, and FLAG_IMMUTABLE stops the receiver from changing it.
        PendingIntent pending = PendingIntent.getActivity(this, 0, panel,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ask the headset home to relaunch the 2D panel; fall back to starting it directly.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("extra_launch_in_home_pending_intent", pending);
        // If no home activity accepts the intent, the pending intent is cancelled and the panel is
        // started directly.
        try { startActivity(home); } catch (ActivityNotFoundException error) { pending.cancel(); startActivity(panel); }
        switchingMode = true;
        if (player != null) player.pause();
        if (theater != null) theater.stop();
        finishAndRemoveTask();
    }
    /**
     * Asks the page to run its exit flow; only if building or posting the event throws does it
     * leave directly.
     */
    void requestTheaterExit() {
        try { event("requestTheaterExit", new JSONObject()); } catch (Exception error) { returnToPlayer(); }
    }

    /**
     * Starts a new item: cancels any reconnect, bumps the generation, resets or continues recovery
     * state, reuses the player if the settings string is unchanged or releases it otherwise,
     * configures buffers, decoders, audio and tracks, then prepares paused and lets
     * startVodPlayback decide whether and where to play.
     */
    void startPlayer(JSONObject playback)throws Exception{
        cancelLiveReconnect();
        // Any delayed retry or reconnect captured for the previous generation now sees a mismatch
        // and does nothing.
        playbackGeneration += 1;
        boolean playbackRecovery = playback.optBoolean("playbackRecovery126");
        // A recovery restart calls restartObservation instead of reset and keeps
        // lastKnownPosition; a fresh request clears everything.
        if(!playbackRecovery){ liveRecovery.reset(); playbackRecoveryPolicy.reset(); lastKnownPosition=0; } else playbackRecoveryPolicy.restartObservation();
        hideRecentChannels();
        hideProgramInformation();
        // finishTraktPlayback runs only for fresh requests, so a recovery restart keeps the
        // current report state.
        if(!playbackRecovery) finishTraktPlayback();
        vodStarted=false;
        // The outgoing item's position is saved before currentPlayback and the resume key are
        // replaced.
        rememberVodPosition();
        controlsHandler.removeCallbacks(saveVodProgress);
        // A copy through the string form, so later puts such as programInfo do not touch the
        // caller's object.
        currentPlayback=new JSONObject(playback.toString());
        // A channel-step change to a different live channel shows the banner later; it is worked
        // out here before channelId is overwritten.
        boolean changedLiveChannel=playback.optBoolean("channelStepChange")&&"live".equals(playback.optString("kind"))&&!channelId.equals(playback.optString("channelId"));
        // String.valueOf gives the text null when settings are missing, and that text then serves
        // as the configuration key.
        String config=String.valueOf(playback.optJSONObject("settings"));

        if(player!=null){
            // Different settings need a new player, since renderers, decoder order, passthrough
            // and load control are fixed when it is built; matching settings just stop and clear
            // the old item.
            if(!playerConfig.equals(config)){
                // The view is detached before release so it does not keep the released player.
                playerView.setPlayer(null);
                player.release();
                player=null;
            }else{
                player.stop();
                player.clearMediaItems();
            }
        }

        playerConfig=config;
        channelId=playback.optString("channelId");
        streamKind=playback.optString("kind");
        streamSettings=playback.optJSONObject("settings");
        if(streamSettings==null)streamSettings=new JSONObject();
        // The audio delay in milliseconds is clamped to plus or minus 1,000 and converted to
        // microseconds, for example 1,500 becomes 1,000 and then 1,000,000.
        audioDelayUs=clampAudioDelay(streamSettings.optInt("audioDelay"))*1_000L;
        touchControls=TouchInputPolicy.enabled(streamSettings.optString("controlMode","auto"),isTelevision(),
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
        // VR-style controls are also used whenever touch controls are on.
        vrControls=streamSettings.optBoolean("vrControls",false)||touchControls;
        configureInput();
        // Recomputed each time so the buffer and timeouts below follow the device's current memory
        // report.
        streamProfile=playbackProfile();

        Uri uri=Uri.parse(playback.getString("url"));

        // Built from the new URL and headers; a new player takes it as its media source factory,
        // and the source at the end of this method uses it too.
        ResolvingDataSource.Factory dataSourceFactory=streamFactory(uri,playback.optJSONObject("headers"));

        // The buffer setting is in seconds, default 15, and is clamped to 5 to 60 seconds: 3 gives
        // 5,000 ms, 15 gives 15,000 and 90 gives 60,000.
        int liveBufferMilliseconds=Math.max(5000,Math.min(60000,streamSettings.optInt("buffer",15)*1000));
        // The minimum buffer is the setting and the maximum comes from the profile; 1.5 seconds
        // start playback and 3 seconds restart it after a rebuffer, and size limits take
        // precedence over time ones.
        LoadControl loadControl=new DefaultLoadControl.Builder()
                .setBufferDurationsMs(liveBufferMilliseconds,streamProfile.maxBufferMs(liveBufferMilliseconds),1500,3000)
                .setTargetBufferBytes(streamProfile.targetBytes)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        // The renderers factory, decoder selector, load control and media source factory apply
        // only to a new player; a reused player keeps those from its build, which is why a
        // settings change forces a rebuild above.
        boolean firstStartup=player==null;
        if(firstStartup){
            player=new ExoPlayer.Builder(this,createRenderersFactory()
                    .setEnableDecoderFallback(true)
                    .setMediaCodecSelector((mimeType,requiresSecureDecoder,requiresTunnelingDecoder)->{
                        List<MediaCodecInfo> decoders=new ArrayList<>(
                                MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType,
                                        requiresSecureDecoder,requiresTunnelingDecoder));
                        // Software decoders first when the user asked for them
                        if("software".equals(streamSettings.optString("decoder"))){
                            // Sorting on a boolean key puts false first, so decoders with either
                            // software prefix move ahead; the sort is stable, so the platform's
                            // order is kept inside each group.
                            decoders.sort(Comparator.comparing(decoder ->
                                    !decoder.name.startsWith("c2.android.")&&!decoder.name.startsWith("OMX.google.")));
                        }
                        return decoders;
                    }))
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                    .setLoadControl(loadControl)
                    .build();
        }

        // Deinterlacing is set only on a new player; DeinterlaceEffect gets true for bottom and
        // false for top, and any other value adds no effect.
        if(firstStartup){
            String deinterlace=streamSettings.optString("deinterlace");
            if("top".equals(deinterlace)||"bottom".equals(deinterlace)){
                player.setVideoEffects(Collections.singletonList(
                        new DeinterlaceEffect("bottom".equals(deinterlace))));
            }
        }

        // Frame-rate switching is on by default but happens only when the display can switch
        // without a visible gap.
        player.setVideoChangeFrameRateStrategy(
                streamSettings.optBoolean("matchFrameRate",true)
                        ?C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
                        :C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF);

        // Passing true lets the player take and release audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),true);

        // Languages default to en, and subtitles stay disabled unless the settings turn them on.
        player.setTrackSelectionParameters(
                player.getTrackSelectionParameters()
                        .buildUpon()
                        .setPreferredAudioLanguage(streamSettings.optString("audioLanguage","en"))
                        .setPreferredTextLanguage(streamSettings.optString("subtitleLanguage","en"))
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT,!streamSettings.optBoolean("subtitles"))
                        .build());

        // Applied on every start, since the resize mode lives in the view rather than in the
        // player.
        applyAspectRatio(streamSettings.optString("resize"));

        playerView.setPlayer(player);
        // The listener is attached only to a new player, so a reused player does not collect
        // duplicate listeners.
        if(firstStartup)player.addListener(new Player.Listener(){
            @Override
            public void onIsPlayingChanged(boolean isPlaying){
                // Each start of playback is reported; reportTraktPlayback drops repeats of the
                // same action.
                if(isPlaying&&isOnDemand())reportTraktPlayback("start",false);
                if(isPlaying&&!vodStarted&&isOnDemand()){vodStarted=true;notifyVod("vodStarted");}
                // If the controls are showing, the play button and progress follow the state
                // change at once.
                if(playbackActions!=null&&playbackActions.getVisibility()==View.VISIBLE){updateControlIcons();refreshProgress();}
            }
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady,
                                               int reason){
                // Any pause or stop request cancels a pending live reconnect.
                if(!playWhenReady)cancelLiveReconnect();
                if(!playWhenReady&&vodStarted&&isOnDemand())reportTraktPlayback("pause",false);
            }
            @Override
            public void onPlaybackStateChanged(int state){
                if(state==Player.STATE_ENDED){
                    if(vodStarted&&isOnDemand())reportTraktPlayback("stop",true);
                    // A finished item loses its resume point, so it starts from the beginning next
                    // time.
                    if(resumeActive){eraseResumePoint();resumeActive=false;controlsHandler.removeCallbacks(saveVodProgress);}
                    if(vodStarted&&isOnDemand())notifyVod("vodEnded");
                }
                // The seek buttons' enabled state depends on seekability, which can change with
                // state or timeline while VR controls are visible.
                if(vrControls&&playbackActions!=null&&playbackActions.getVisibility()==View.VISIBLE)configureInput();
            }
            @Override public void onTimelineChanged(Timeline timeline,int reason){
                if(vrControls&&playbackActions!=null&&playbackActions.getVisibility()==View.VISIBLE)configureInput();
            }
            @Override
            public void onPlayerError(PlaybackException error){
                // While a reconnect is pending, errors are left to that flow.
                if(liveReconnectPending)return;
                // The error goes to the page and a toast unless every recovery condition holds,
                // the error code is recoverable and the policy grants another retry.
                if(!foreground||!monitoredPlayback()||resumePending||player==null||!player.getPlayWhenReady()||player.getPlaybackSuppressionReason()!=Player.PLAYBACK_SUPPRESSION_REASON_NONE||multiview!=null||scrubbing||!PlaybackRecoveryPolicy.recoverableError(error.errorCode)||!playbackRecoveryPolicy.retry(SystemClock.elapsedRealtime())){try{
                    event("playbackError",new JSONObject().put("message","Playback failed ("+
                            error.getErrorCodeName()+"). Try the other Xtream stream format, check your connection, or select another channel."));
                    Toast.makeText(MainActivity.this,"Playback failed: "+error.getErrorCodeName(),Toast.LENGTH_LONG).show();
                }catch(Exception ignored){}
                    return;
                }
                // Retry only if the same player and playback are still current a second later
                ExoPlayer failedPlayer=player;
                long expectedGeneration=playbackGeneration;
                controlsHandler.postDelayed(()->{
                    // Gives up if the player was replaced, a new item started or the recovery
                    // conditions no longer hold.
                    if(player!=failedPlayer||playbackGeneration!=expectedGeneration||!canRecover())return;
                    recoverPlayback("player error "+error.getErrorCodeName());
                },1_000);
            }
            @Override public void onRenderedFirstFrame(){
                // Reported once per activity, measuring from creation to the first rendered video
                // frame.
                if(startupFrameReported)return;
                startupFrameReported=true;
                try{event("startupFrame",new JSONObject().put("elapsedMs",
                        SystemClock.elapsedRealtime()-activityStarted));}catch(Exception ignored){}
            }
        });

        // Per-channel choices saved by tracks override the defaults: channelId:type keys hold a
        // language and channelId:textOff says whether subtitles are off.
        SharedPreferences preferences=getSharedPreferences("tracks",MODE_PRIVATE);
        if(preferences.contains(channelId+":"+C.TRACK_TYPE_AUDIO)||
                preferences.contains(channelId+":textOff")){
            player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters()
                            .buildUpon()
                            .setPreferredAudioLanguage(
                                    preferences.getString(channelId+":"+C.TRACK_TYPE_AUDIO,
                                            streamSettings.optString("audioLanguage","en")))
                            .setPreferredTextLanguage(
                                    preferences.getString(channelId+":"+C.TRACK_TYPE_TEXT,
                                            streamSettings.optString("subtitleLanguage","en")))
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT,
                                    preferences.getBoolean(channelId+":textOff",
                                            !streamSettings.optBoolean("subtitles")))
                            .build());
        }

        // A second DefaultMediaSourceFactory is built with this playback's data source, so headers
        // and the origin rule match this URL even on a reused player.
        MediaSource source=new DefaultMediaSourceFactory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));

        player.setMediaSource(source);

        // Prepared paused; startVodPlayback decides when to call play, after a resume choice if
        // one is needed.
        player.setPlayWhenReady(false);

        player.prepare();

        if(changedLiveChannel)showChannelChangeInfo(playback.optString("title"),playback.optString("logo"));
        // Runs after prepare, because it may seek or play at once.
        startVodPlayback(playback);
        configureInput();
        // Monitoring restarts with a fresh 2-second delay for the new item.
        controlsHandler.removeCallbacks(monitorLive);
        if(foreground&&monitoredPlayback())controlsHandler.postDelayed(monitorLive,2_000);
    }
    
    void setMultiviewVisible(boolean visible){ if(multiview!=null)multiview.setVisible(visible); }

    void closeMultiview(){ if(multiview!=null)multiview.close(); }

    /**
     * Inflated with a null parent, so the layout's root parameters are ignored until the view is
     * added to a frame.
     */
    PlayerView inflateTheaterPlayer(Context context){
        return (PlayerView)LayoutInflater.from(context).inflate(R.layout.theater_player,null);
    }

    /**
     * Opens Multiview over a stopped main player; when that Multiview closes, the main player is
     * prepared again and played if it was playing before.
     */
    private void showMultiview(JSONArray requests)throws Exception{
        if(multiview!=null)throw new IOException("Multiview is already open.");
        boolean resumeAfterPause=player!=null&&player.getPlayWhenReady();
        if(player!=null){
            player.pause();
            // Stopping frees the stream while keeping the media item, so prepare can restart it
            // later.
            player.stop();
        }
        // The one-element array lets the close callback compare against its own instance, so a
        // late close from an earlier Multiview does nothing.
        Multiview[] viewReference=new Multiview[1];
        Runnable close=()->{
            if(multiview!=viewReference[0])return;
            multiview=null;
            if(player!=null){
                player.prepare();
                // Playback resumes only if it was requested before and the app is in the
                // foreground.
                if(resumeAfterPause&&foreground)player.play();
            }
        };
        viewReference[0]=new Multiview(this);
        multiview=viewReference[0];
        try{
            viewReference[0].show(requests,close);
        }catch(Exception error){
            viewReference[0].close();
            close.run();
            throw error;
        }
    }

    /**
     * Builds the data source chain for a stream: page headers, HTTP timeouts from the profile, a
     * custom source for squatch-smb URIs, and a resolver that strips credentials when a request
     * leaves the stream's origin.
     */
    ResolvingDataSource.Factory streamFactory(Uri uri,JSONObject headerObject){
        Map<String,String> headers=new HashMap<>();
        if(headerObject!=null){
            Iterator<String> names=headerObject.keys();
            // Non-string header values are turned into strings by optString.
            while(names.hasNext()){String name=names.next();headers.put(name,headerObject.optString(name));}
        }

        // The connect timeout is 10 seconds on constrained devices and 20 seconds elsewhere; the
        // read timeout comes from the profile.
        DefaultHttpDataSource.Factory httpFactory=new DefaultHttpDataSource.Factory()

                        .setConnectTimeoutMs(streamProfile.constrained?10_000:20_000)
                        .setReadTimeoutMs(streamProfile.readTimeoutMs)

                        .setUserAgent(headers.getOrDefault("User-Agent","Wulver/0.5.14"))
                        .setAllowCrossProtocolRedirects(false);
        // squatch-smb URIs are read through SmbRecordingStorage.Source, and all other schemes go
        // through the default source with HTTP support.
        DataSource.Factory baseFactory="squatch-smb".equals(uri.getScheme())
                ?(()->new SmbRecordingStorage.Source(this))
                :new DefaultDataSource.Factory(this,httpFactory);

        // Credentials are only sent to the origin of the stream URL
        return new ResolvingDataSource.Factory(baseFactory,spec->{
            // Copied for each request, so removing credentials never changes the shared map.
            Map<String,String> authorizedHeaders=new HashMap<>(headers);
            // The origin is host, scheme and port. A segment on another host, or http against
            // https on the same host, loses Authorization and Cookie but keeps other headers;
            // getPort is -1 when no port is written, so an explicit :443 counts as different from
            // none.
            if(!Objects.equals(uri.getHost(),spec.uri.getHost())
                    ||!Objects.equals(uri.getScheme(),spec.uri.getScheme())
                    ||uri.getPort()!=spec.uri.getPort()){
                authorizedHeaders.remove("Authorization");
                authorizedHeaders.remove("Cookie");
            }
            return spec.withAdditionalHeaders(authorizedHeaders);
        });
    }

    /**
     * Clamps to plus or minus 1,000 ms: 1,500 gives 1,000, -2,000 gives -1,000 and 250 stays 250.
     */
    private static int clampAudioDelay(int milliseconds){
        return Math.max(-1_000,Math.min(1_000,milliseconds));
    }

    /**
     * fill crops the picture with ZOOM, stretch distorts it with FILL, and anything else fits it
     * whole.
     */
    private void applyAspectRatio(String mode){
        int resizeMode="fill".equals(mode)?AspectRatioFrameLayout.RESIZE_MODE_ZOOM:
                "stretch".equals(mode)?AspectRatioFrameLayout.RESIZE_MODE_FILL:
                        AspectRatioFrameLayout.RESIZE_MODE_FIT;
        playerView.setResizeMode(resizeMode);
    }

    private void showAspectRatio(){
        if(player==null)return;
        String[] values={"fit","fill","stretch"};
        String[] labels={"Fit to screen","Fill screen (crop)","Stretch to screen"};
        // Unknown or missing modes show as Fit, index 0.
        int current=Math.max(0,Arrays.asList(values).indexOf(streamSettings.optString("resize")));
        // trackDialog and the removed hide callback keep the controls up while the dialog is open;
        // the dismiss listener undoes both.
        trackDialog=true;
        controlsHandler.removeCallbacks(hidePlaybackControls);
        AlertDialog dialog=new TheaterDialogBuilder(this).setTitle("Aspect ratio")
                .setSingleChoiceItems(labels,current,(dialogInterface,which)->{
                    String value=values[which];
                    applyAspectRatio(value);
                    try{
                        streamSettings.put("resize",value);
                        // playerConfig follows the edited settings, so the next startPlayer with
                        // the same settings reuses the player.
                        playerConfig=streamSettings.toString();
                        event("aspectRatioChanged",new JSONObject().put("mode",value));
                    }catch(JSONException error){Log.w("Prometheus","Could not save aspect ratio",error);}
                    dialogInterface.dismiss();
                })
                .setNegativeButton("Close",null).create();
        dialog.setOnDismissListener(dialogInterface->{trackDialog=false;resetControlsTimer();});
        dialog.show();
    }

    private void showAudioSync(){
        if(player==null)return;
        trackDialog=true;
        controlsHandler.removeCallbacks(hidePlaybackControls);
        TextView value=new TextView(this);
        value.setPadding(dp(24),dp(12),dp(24),dp(12));
        LinearLayout content=new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(value);
        LinearLayout controls=new LinearLayout(this);
        content.addView(controls);
        // The sign is always shown, so 0 reads +0 and a negative delay reads with a minus sign.
        Runnable display=()->value.setText(String.format(Locale.getDefault(),
                "Audio delay  %+d ms",(int)(audioDelayUs/1_000L)));
        display.run();
        for(int step:new int[]{-50,0,50}){
            Button button=new Button(this);
            button.setText(step==0?"Reset":step<0?"\u221250 ms":"+50 ms");
            button.setOnClickListener(ignored->{
                // Each step adds plus or minus 50 ms to the current delay and clamps it; at 980,
                // +50 gives 1,000 and a second +50 stays at 1,000. Reset sets 0.
                int next=clampAudioDelay(step==0?0:step+(int)(audioDelayUs/1_000L));
                // The new value reaches the audio sink at once through the volatile field, without
                // rebuilding the player.
                audioDelayUs=next*1_000L;
                display.run();
                try{
                    streamSettings.put("audioDelay",next);
                    playerConfig=streamSettings.toString();
                    event("audioDelayChanged",new JSONObject().put("value",next));
                }catch(JSONException ignored2){}
            });
            controls.addView(button);
        }
        AlertDialog dialog=new TheaterDialogBuilder(this).setTitle("Audio sync")
                .setView(content).setPositiveButton("Done",null).create();
        // Closing returns to the controls rather than the bare video.
        dialog.setOnDismissListener(dialogInterface->{trackDialog=false;showControls();});
        dialog.show();
    }

    /**
     * passthrough is read once here, so changing it only takes effect when the player is rebuilt.
     */
    private DefaultRenderersFactory createRenderersFactory(){
        boolean passthrough=streamSettings.optBoolean("audioPassthrough",true);
        return new DefaultRenderersFactory(this){
            @Override
            protected AudioSink buildAudioSink(Context context,boolean enableFloat,boolean enableParams){
                AudioSink sink=super.buildAudioSink(context,enableFloat,enableParams);
                if(sink==null)return null;
                return new ForwardingAudioSink(sink){
                    // Shifts the audio clock by the user's audio delay
                    @Override
                    public long getCurrentPositionUs(boolean sourceEnded){
                        long value=super.getCurrentPositionUs(sourceEnded);
                        long delay=audioDelayUs;
                        // Long.MIN_VALUE means no position yet and passes through unchanged;
                        // otherwise the delay shifts the clock, never below zero. For example,
                        // 2,000,000 with a delay of -300,000 reports 1,700,000.
                        return delay==0||value==Long.MIN_VALUE?value:Math.max(0,value+delay);
                    }
                    @Override public boolean supportsFormat(Format format){
                        // Defers to getFormatSupport, so the passthrough rule applies to both
                        // checks.
                        return getFormatSupport(format)!=AudioSink.SINK_FORMAT_UNSUPPORTED;
                    }
                    @Override public int getFormatSupport(Format format){
                        // With passthrough off, every format other than raw PCM is reported
                        // unsupported, so only decoded PCM reaches the sink.
                        if(!passthrough&&!MimeTypes.AUDIO_RAW.equals(format.sampleMimeType)) return AudioSink.SINK_FORMAT_UNSUPPORTED;
                        return super.getFormatSupport(format);
                    }
                };
            }
        };
    }

    /**
     * Hides the controls first and requests a fixed 16:9 window; a false return or an exception
     * shows the same toast.
     */
    private void enterPlaybackPip(){
        if(player==null||!fullscreen)return;
        // Not used while the theater is active.
        if(theater!=null&&theater.active())return;
        hidePlaybackControls.run();
        try{
            if(!enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16,9)).build())){
                Toast.makeText(this,"Picture-in-picture is unavailable.",Toast.LENGTH_SHORT).show();
            }
        }catch(IllegalStateException|IllegalArgumentException error){
            Toast.makeText(this,"Picture-in-picture is unavailable.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a final stop unless completion was already reported, then clears the per-item report
     * state, including vodStarted.
     */
    private void finishTraktPlayback(){
        if(vodStarted&&isOnDemand()&&!traktPlaybackComplete)reportTraktPlayback("stop",false);
        traktPlaybackAction="";
        traktPlaybackComplete=false;
        vodStarted=false;
    }

    /**
     * Reports to TraktSync with progress in percent, for example 30 minutes into 120 gives 25.0,
     * and completed forces 100. Items without vodDetails are skipped, and an unknown duration
     * skips every action except start.
     */
    private void reportTraktPlayback(String action,boolean completed){
        // Stops after completion and skips repeating the same action, except pause, which may
        // repeat as a periodic checkpoint.
        if(player==null||traktPlaybackComplete||(action.equals(traktPlaybackAction)&&
                !"pause".equals(action)))return;
        JSONObject details=currentPlayback.optJSONObject("vodDetails");
        if(details==null)return;
        long duration=player.getDuration();
        if(!completed&&duration<=0&&!"start".equals(action))return;
        double progress=completed?100d
                :duration<=0?0d:Math.min(100d,Math.max(0d,player.getCurrentPosition()*100d/duration));
        traktPlaybackAction=action;
        traktPlaybackComplete=completed;
        TraktSync.report(this,action,details,currentPlayback.optJSONObject("traktIdentity"),progress);
    }

    private boolean isOnDemand(){
        return "movie".equals(streamKind)||"episode".equals(streamKind);
    }

    /**
     * The id sent is the current playback's channelId, the same id the page used to start it.
     */
    private void notifyVod(String name){
        try{event(name,new JSONObject().put("id",currentPlayback.optString("channelId")));
        }catch(JSONException ignored){}
    }

    /**
     * Hands the URL to another app only when it is http, https or content and carries no header
     * other than User-Agent; for example, headers holding User-Agent alone pass, while User-Agent
     * plus Referer give 2 and are refused.
     */
    private void openExternalPlayer() {
        Uri uri = Uri.parse(currentPlayback.optString("url"));

        String scheme = uri.getScheme();
        JSONObject headers = currentPlayback.optJSONObject("headers");

        if (!"http".equals(scheme) && !"https".equals(scheme) && !"content".equals(scheme)
                || headers != null &&
                headers.length() > (headers.has("User-Agent") ? 1 : 0)) {
            Toast.makeText(this,
                    "This stream requires Prometheus's connection settings.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        new TheaterDialogBuilder(this)
                .setTitle("Open in another player?")
                .setMessage("The selected app receives the video address, which may include your service login.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Choose player", (dialog, which) -> {
            // The read grant lets a content URI open in the chosen app.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "video/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                startActivity(Intent.createChooser(intent, "Choose a video player"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this,
                        "No compatible video player is installed.",
                        Toast.LENGTH_LONG).show();
            }
        }).show();
    }

    /**
     * The codec falls back to the MIME type; the bitrate shows in Mbps with two decimals, for
     * example 4,500,000 gives 4.50.
     */
    private void showStreamDetails() {
        if (player == null) return;

        Format video = player.getVideoFormat();
        String resolution = video != null && video.width > 0 && video.height > 0
                ? video.width + " × " + video.height
                : "Unavailable";
        String videoCodec = video != null ? video.codecs != null
                ? video.codecs :
                video.sampleMimeType != null ? video.sampleMimeType : "Unavailable"
                : "Unavailable";
        String videoBitrate = video != null && video.bitrate > 0
                ? String.format(Locale.getDefault(), "%.2f Mbps", video.bitrate / 1_000_000.0)
                : "Unavailable";

        new TheaterDialogBuilder(this)
                .setTitle("Stream information")
                .setMessage("Resolution  " + resolution +
                        "\nVideo codec  " + videoCodec +
                        "\nReported video bitrate  " + videoBitrate)
                .setPositiveButton("Close", null).show();
    }

    /**
     * Converts the page's CSS rectangle to pixels with the WebView scale and clips the right edge
     * where the page asks; ignored in fullscreen.
     */
    private void updatePreviewBounds(JSONObject rect) {
        if (fullscreen) return;

        // Cleared first, so a hidden or blocked rectangle, or a missing player, hides the preview.
        previewBounds = null;

        if (!previewBlocked && rect.optBoolean("visible") && player != null) {
            // For example, at scale 2 a rectangle at x 100 with width 320 becomes a 200-pixel
            // margin and a 640-pixel width.
            float scale = web.getScale();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (rect.optDouble("width") * scale),
                    (int) (rect.optDouble("height") * scale));

            params.leftMargin = (int) (rect.optDouble("x") * scale);
            params.topMargin = (int) (rect.optDouble("y") * scale);

            // clipRight defaults to the width; the clip is clamped between 0 and the frame width,
            // so part of the preview can be hidden under the page.
            playerFrame.setClipBounds(new Rect(0, 0, Math.max(0, Math.min(
                    params.width, (int) (rect.optDouble("clipRight", rect.optDouble("width")) * scale))),
                    params.height));

            // An empty rectangle leaves previewBounds null, which hides the preview.
            if (params.width > 0 && params.height > 0) {
                previewBounds = params;
            }
        }

        // While the shrink animation runs, its end action applies the stored bounds instead.
        if (!returningToPreview) showPreviewBounds();
    }

    private void showPreviewBounds() {
        boolean visible =
                player != null && previewBounds != null && !previewBlocked;
        if (visible) playerFrame.setLayoutParams(previewBounds);
        playerFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops any running zoom and puts the frame back at its untransformed size and place.
     */
    private void cancelFullscreenTransition() {
        playerFrame.animate().cancel();
        returningToPreview = false;
        resetPlayerTransform();
    }

    private void resetPlayerTransform() {
        playerFrame.setTranslationX(0);
        playerFrame.setTranslationY(0);
        playerFrame.setScaleX(1);
        playerFrame.setScaleY(1);
    }

    /**
     * Zoom applies only to live previews that are on screen with a known size, and only when both
     * the system and the user allow animation.
     */
    private boolean canAnimatePreview() {
        return !reduceMotion && ValueAnimator.areAnimatorsEnabled() && player != null &&
                "live".equals(streamKind) &&
                previewBounds != null && !previewBlocked &&
                root.getWidth() > 0 && root.getHeight() > 0 &&
                playerFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * Pivot and start values are set by the caller; finished runs when the animation ends.
     */
    private void animatePlayer(float x, float y, float scaleX, float scaleY,
                               Runnable finished) {
        playerFrame.animate()
                .translationX(x).translationY(y)
                .scaleX(scaleX).scaleY(scaleY)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(finished).start();
    }

    /**
     * Switches between preview and fullscreen. With animation, entering starts the frame scaled
     * onto the preview rectangle and grows it to full size; leaving shrinks it back and then
     * restores the preview layout.
     */
    void setFullscreen(boolean enabled) {
        // The clip is removed first, even if the call then turns out to be a no-op.
        if (enabled) playerFrame.setClipBounds(null);

        // Entering needs a player, and a call matching the current state does nothing.
        if (enabled && player == null ||
                fullscreen == enabled) return;

        boolean animate = canAnimatePreview();
        // If a shrink was running, entering again grows from wherever it stopped instead of
        // jumping back to the preview rectangle.
        boolean replaceReverse = returningToPreview;

        playerFrame.animate().cancel();
        returningToPreview = false;
        // Without animation any leftover transform is cleared so the frame lands exactly.
        if (!animate) resetPlayerTransform();
        fullscreen = enabled;

        try {
            // The page is told before the views change.
            event("fullscreen", new JSONObject().put("visible", enabled));
        } catch (Exception ignored) {
            // The player state has already changed.
        }

        playerView.setUseController(false);
        playerView.hideController();

        if (enabled) {
            root.bringChildToFront(playerFrame);
            if (animate && !replaceReverse) {
                // The pivot sits at the top-left, so the translation equals the preview's margins
                // and the scale is the ratio to the root; a 480 by 270 preview on 1920 by 1080
                // gives 0.25.
                playerFrame.setPivotX(0);
                playerFrame.setPivotY(0);
                playerFrame.setTranslationX(previewBounds.leftMargin);
                playerFrame.setTranslationY(previewBounds.topMargin);
                playerFrame.setScaleX(previewBounds.width / (float) root.getWidth());
                playerFrame.setScaleY(previewBounds.height / (float) root.getHeight());
            }
            playerFrame.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            playerFrame.setVisibility(View.VISIBLE);
            playerView.setFocusable(true);
            playerView.requestFocus();
            ensureControls();
            configureInput();
            // The controls start hidden after entering.
            hidePlaybackControls.run();
            if (animate) {
                animatePlayer(0, 0, 1, 1, () -> {
                    // The page is hidden only after the grow finishes and only if still
                    // fullscreen, so it stays visible behind the growing frame.
                    if (fullscreen && web != null) web.setVisibility(View.GONE);
                });
            } else if (web != null) {
                web.setVisibility(View.GONE);
            }
            return;
        }

        cancelRemotePress();
        controlsHandler.removeCallbacks(updateProgress);
        controlsHandler.removeCallbacks(hidePlaybackControls);
        controlsInteractive = false;
        if (playbackActions != null) playbackActions.setVisibility(View.GONE);
        playerView.setFocusable(false);
        // While true, updatePreviewBounds stores new rectangles without applying them.
        returningToPreview = animate;
        // Without animation the frame simply hides, and the page's next preview rectangle shows it
        // again.
        if (!animate) playerFrame.setVisibility(View.GONE);

        if (web != null) {
            web.setVisibility(View.VISIBLE);
            web.requestFocus();
            // Asks the page to restore its preview layout.
            web.evaluateJavascript("window.CDApp.restorePreview()", null);
        }

        if (animate) {
            animatePlayer(previewBounds.leftMargin, previewBounds.topMargin,
                    previewBounds.width / (float) root.getWidth(),
                    previewBounds.height / (float) root.getHeight(),
                    () -> {
                        // When the shrink ends, the transform is reset, the page goes back on top
                        // and the stored bounds are applied, including any that arrived during the
                        // animation.
                        returningToPreview = false;
                        resetPlayerTransform();
                        if (root != null && web != null) root.bringChildToFront(web);
                        showPreviewBounds();
                    });
        } else if (root != null && web != null) {
            root.bringChildToFront(web);
        }
    }

    /**
     * Converts density-independent pixels to pixels; at density 2, dp(24) gives 48.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Creates a focusable icon button in parent; focus, click and VR hover all show its label and
     * restart the auto-hide timer.
     */
    ImageButton control(String icon, String label, Runnable action,
                        LinearLayout parent) {
        ImageButton button = new ImageButton(this);
        button.setImageDrawable(new PlaybackIcon(icon));
        button.setContentDescription(label);
        button.setTooltipText(label);
        button.setPadding(dp(14), dp(10), dp(14), dp(10));

        StateListDrawable focus = new StateListDrawable();

        // The focused state gets a filled rounded background; the empty state set matches
        // everything, so it is added last.
        for (boolean selected : new boolean[]{true, false}) {
            GradientDrawable drawable = new GradientDrawable();

            drawable.setColor(selected ?
                    Color.rgb(47, 108, 140) : Color.TRANSPARENT);
            drawable.setCornerRadius(dp(5));
            focus.addState(selected ?
                    new int[]{android.R.attr.state_focused} : new int[0], drawable);
        }

        button.setBackground(focus);
        button.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                controlLabel.setText(button.getContentDescription());
                resetControlsTimer();
            }
        });

        button.setOnClickListener(view -> {
            if (vrControls) controlLabel.setText(button.getContentDescription());
            action.run();
            resetControlsTimer();
        });
        button.setOnHoverListener((view, event) -> {
            if (vrControls && event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                controlLabel.setText(button.getContentDescription());
                resetControlsTimer();
            }
            // Hover is not consumed, so the normal hover handling still runs.
            return false;
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(64), dp(56));
        params.setMargins(dp(4), 0, dp(4), 0);
        parent.addView(button, params);

        return button;
    }

    /**
     * Builds the control panel once, the first time fullscreen is entered or controls are shown;
     * later calls return at once.
     */
    void ensureControls() {
        if (playbackActions != null) return;

        playbackActions = new LinearLayout(this);
        playbackActions.setOrientation(LinearLayout.VERTICAL);
        playbackActions.setPadding(dp(16), dp(10), dp(16), dp(10));

        GradientDrawable scrim = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, Color.argb(230, 8, 13, 22)});
        playbackActions.setBackground(scrim);

        audioInfo = new TextView(this);
        audioInfo.setTextColor(Color.WHITE);
        audioInfo.setTextSize(13);
        playbackActions.addView(audioInfo);

        touchRecentButton = new Button(this);
        touchRecentButton.setText("Previous Channels");
        touchRecentButton.setAllCaps(false);
        touchRecentButton.setTextSize(12);
        touchRecentButton.setMinWidth(0);
        touchRecentButton.setMinHeight(dp(48));
        touchRecentButton.setPadding(dp(14), 0, dp(14), 0);
        touchRecentButton.setContentDescription("Open previous live channels");

        GradientDrawable touchChrome = new GradientDrawable();
        touchChrome.setColor(Color.argb(170, 26, 37, 51));
        touchChrome.setCornerRadius(dp(18));
        touchChrome.setStroke(dp(1), Color.argb(180, 255, 255, 255));
        touchRecentButton.setBackground(touchChrome);
        touchRecentButton.setOnClickListener(view -> showRecentChannels());

        LinearLayout.LayoutParams touchParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
        touchParams.gravity = Gravity.CENTER_HORIZONTAL;
        touchParams.setMargins(0, dp(4), 0, dp(4));
        playbackActions.addView(touchRecentButton, touchParams);

        controlLabel = new TextView(this);
        controlLabel.setTextColor(Color.WHITE);
        controlLabel.setTextSize(14);
        controlLabel.setPadding(dp(8), dp(6), 0, 0);

        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        controlRow = new LinearLayout(this);
        scroller.addView(controlRow);

        playbackActions.addView(scroller);
        playbackActions.addView(controlLabel);
        addPlaybackProgress();

        // Cinema settings exist only with a theater host, and picture-in-picture only without one
        // and on devices reporting the feature. Before the panel surface arrives they open nothing.
        if (theater != null) {
            // Errors while the theater is still opening are ignored, so the button does nothing
            // yet.
            control("cinema", "Cinema settings", () -> { try { theater.settings(); } catch (IllegalStateException opening) {} }, controlRow);
        }

        // Two buttons share the info icon; their labels tell them apart.
        control("info", "Stream info", this::showStreamDetails, controlRow);
        control("aspect", "Aspect ratio", this::showAspectRatio, controlRow);

        // The picture-in-picture button is added only when the device reports the feature and no
        // theater host exists.
        if (theater == null && getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            control("pip", "Picture-in-picture", this::enterPlaybackPip,
                    controlRow);
        }

        control("external", "Open in another player",
                this::openExternalPlayer, controlRow);
        // For live streams it returns to the guide keeping the preview; otherwise it stops
        // playback.
        control("guide", "Guide", () -> {
            if ("live".equals(streamKind)) {
                setFullscreen(false);
            } else {
                stopFromPlayer();
            }
        }, controlRow);
        control("stop", "Stop playback", this::stopFromPlayer, controlRow);
        // Live streams use the strip filled by the page, and other kinds use the dialog built from
        // stored catalogs.
        control("recent", "Previous channels",
                () -> {
                    if ("live".equals(streamKind)) showRecentChannels();
                    else recentChannels();
                },
                controlRow);
        control("info", "Program information", this::showProgramInformation,
                controlRow);
        // The returned button's icon is swapped between play and pause by updateControlIcons.
        playButton = control("pause", "Pause", () -> {
            if (player != null) {
                player.setPlayWhenReady(!player.getPlayWhenReady());
                updateControlIcons();
                refreshProgress();
            }
        }, controlRow);

        control("audio", "Audio tracks", () -> tracks(C.TRACK_TYPE_AUDIO), controlRow);
        control("sync", "Audio sync", this::showAudioSync, controlRow);
        control("subtitles", "Subtitles", () -> tracks(C.TRACK_TYPE_TEXT), controlRow);
        recordButton = control("record", "Start recording", this::recordFromPlayer, controlRow);
        seekBackButton = control("back", "Back 30 seconds", () -> remoteSeek(-1), controlRow);
        seekForwardButton = control("forward", "Forward 30 seconds", () -> remoteSeek(1), controlRow);
        vrPreviousButton = control("channel-up", "Previous channel in group",
                () -> stepFromControls(-1), controlRow);
        vrNextButton = control("channel-down", "Next channel in group",
                () -> stepFromControls(1), controlRow);
        // Hiding also returns focus to the video.
        vrHideButton = control("close", "Hide controls", () -> {
            hidePlaybackControls.run();
            if (fullscreen) playerView.requestFocus();
        }, controlRow);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // Pinned to the bottom of the player frame above the video.
        playerFrame.addView(playbackActions, params);

        configureInput();
    }

    /**
     * Full stop from the player: saves and clears resume state, releases the player, leaves
     * fullscreen, tells the page, and clears channel and kind so the status reads empty.
     */
    void stopFromPlayer() {
        cancelLiveReconnect();
        finishTraktPlayback();
        cancelFullscreenTransition();
        previewBounds = null;
        rememberVodPosition();
        resumeActive = false;
        resumePending = false;
        controlsHandler.removeCallbacks(saveVodProgress);
        controlsHandler.removeCallbacks(hidePlaybackControls);

        if (player != null) {
            // The view is detached before release so it does not keep the released player.
            playerView.setPlayer(null);
            player.stop();
            player.release();
            player = null;
        }

        if (fullscreen) setFullscreen(false);

        playerFrame.setVisibility(View.GONE);

        try {
            event("playbackStopped", new JSONObject());
        } catch (Exception ignored) {
            // The player has already been released.
        }

        // Cleared after the event, so the status reads empty from now on.
        channelId = "";
        streamKind = "";
    }

    /**
     * Reapplies sizes and visibility that depend on vrControls, touchControls, the stream kind and
     * seekability. It may be called repeatedly and creates the tap surface only once.
     */
    void configureInput() {
        if (vrControls && vrTapSurface == null) {
            vrTapSurface = new View(this);
            vrTapSurface.setBackgroundColor(Color.TRANSPARENT);
            vrTapSurface.setContentDescription("Video playback controls");
            vrTapSurface.setFocusable(false);
            // Taps enter fullscreen from preview, hide visible controls, or otherwise show them.
            vrTapSurface.setOnClickListener(view -> {
                if (!vrControls || player == null) return;
                if (!fullscreen) setFullscreen(true);
                else if (playbackActions != null &&
                        playbackActions.getVisibility() == View.VISIBLE) {
                    hidePlaybackControls.run();
                    playerView.requestFocus();
                    return;
                }
                showControls();
            });
            // Inserted at index 1, above the video at 0 and below the control panel, whether it is
            // created before or after the panel.
            playerFrame.addView(vrTapSurface, 1, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (vrTapSurface != null) {
            vrTapSurface.setVisibility(vrControls && player != null ?
                    View.VISIBLE : View.GONE);
        }

        if (playbackActions == null) return;

        for (int index = 0; index < controlRow.getChildCount(); index++) {
            View child = controlRow.getChildAt(index);
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) child.getLayoutParams();

            // VR controls get larger targets, 72 by 64 dp instead of 64 by 56.
            params.width = dp(vrControls ? 72 : 64);
            params.height = dp(vrControls ? 64 : 56);
            child.setLayoutParams(params);
        }

        boolean live = "live".equals(streamKind);
        if (touchRecentButton != null) {
            // The touch recent button shows only for live streams with touch or VR controls.
            touchRecentButton.setVisibility(!touchControls && !vrControls || !live ?
                    View.GONE : View.VISIBLE);
        }

        if (vrPreviousButton != null) {
            // The channel buttons show only for live streams with VR controls.
            vrPreviousButton.setVisibility(vrControls && live ?
                    View.VISIBLE : View.GONE);
        }

        if (vrNextButton != null) {
            vrNextButton.setVisibility(vrControls && live ?
                    View.VISIBLE : View.GONE);
        }

        if (vrHideButton != null) {
            vrHideButton.setVisibility(vrControls ? View.VISIBLE : View.GONE);
        }

        // Seek buttons are dimmed and disabled for streams that cannot seek.
        boolean seekable = player != null && player.isCurrentMediaItemSeekable();

        if (seekBackButton != null) {
            seekBackButton.setEnabled(seekable);
            seekBackButton.setAlpha(seekable ? 1.0f : 0.35f);
        }

        if (seekForwardButton != null) {
            seekForwardButton.setEnabled(seekable);
            seekForwardButton.setAlpha(seekable ? 1.0f : 0.35f);
        }
    }

    void stepFromControls(int delta) {
        // Steps only for live streams with VR controls; the page chooses the next channel.
        if (!vrControls || !"live".equals(streamKind)) return;

        try {
            event("channelStep", new JSONObject()
                    .put("delta", delta).put("source", "button"));
        } catch (Exception ignored) {
            // A failed event leaves playback unchanged.
        }
    }

    /**
     * Detects channel swipes in fullscreen live playback before the views see them, and holds the
     * auto-hide timer while a finger is down on visible controls.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A swipe can start only when swipes are on and neither the strip, the program panel
            // nor the controls are showing.
            swipeCandidate = fullscreen && touchControls && "live".equals(streamKind)
                    && streamSettings.optBoolean("swipeChannels")
                    && !recentVisible
                    && !programInfoVisible
                    && (playbackActions == null || playbackActions.getVisibility() != View.VISIBLE);
            swipeX = event.getX();
            swipeY = event.getY();
            swipeAt = event.getEventTime();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // TouchChannelGesture.delta gets the movement, the elapsed time and a 90 dp distance;
            // a non-zero result is the channel step.
            int direction = swipeCandidate ? TouchChannelGesture.delta(
                    event.getX() - swipeX,
                    event.getY() - swipeY,
                    event.getEventTime() - swipeAt,
                    dp(90)) : 0;
            swipeCandidate = false;
            if (direction != 0) {
                // Cancel the gesture for the views below before switching channels.
                MotionEvent cancel = MotionEvent.obtain(event);
                // The cancel is sent to the views before the step, so no child keeps a
                // half-finished gesture.
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                try { event("channelStep", new JSONObject().put("delta", direction).put("source", "button")); }
                catch (Exception ignored) {}
                // The up event is consumed, so no click fires from the swipe.
                return true;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            swipeCandidate = false;
        }
        // A finger down on the controls stops the timer, and lifting it restarts the full delay.
        if (fullscreen && playbackActions != null && playbackActions.getVisibility() == View.VISIBLE) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                controlsHandler.removeCallbacks(hidePlaybackControls);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                resetControlsTimer();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Restarts the 10-second save cycle only when resuming is active.
     */
    void scheduleVodSave() {
        controlsHandler.removeCallbacks(saveVodProgress);
        if (resumeActive) controlsHandler.postDelayed(saveVodProgress, 10_000);
    }

    private SharedPreferences vodResumePrefs() {
        return getSharedPreferences("vod-resume", MODE_PRIVATE);
    }

    /**
     * lastResumeSaved of 0 matches the erased state, so rememberVodPosition does not erase again
     * for a position of 0.
     */
    void eraseResumePoint() {
        VodHistory.remove(vodResumePrefs(), activeResumeKey);
        lastResumeSaved = 0;
    }

    /**
     * Saves nothing while the resume dialog is open, so the stored point stays until the user
     * chooses. VodResumePolicy.position turns the raw position, duration and ended flag into the
     * value to store, and 0 erases the entry.
     */
    void rememberVodPosition() {
        if (!resumeActive || resumePending || player == null || activeResumeKey.isEmpty() || !VodResumePolicy.eligible(streamKind)) return;
        long duration = player.getDuration();
        long position = VodResumePolicy.position(player.getCurrentPosition(), duration, player.getPlaybackState() == Player.STATE_ENDED);
        // An unchanged position skips the preference write.
        if (position == lastResumeSaved) return;
        lastResumeSaved = position;
        if (position == 0) {
            eraseResumePoint();
            return;
        }
        try {
            // The duration and vodDetails are saved alongside the position for the history list.
            VodHistory.save(vodResumePrefs(), activeResumeKey, position, duration, currentPlayback.optJSONObject("vodDetails"));
        } catch (JSONException error) {
            Log.w("SquatchPlayer", "Could not update viewing history", error);
        }
    }

    /**
     * Starts playback at a position and begins saving resume points; it also closes the
     * resume-pending state.
     */
    void beginVodPlayback(long position) {
        if (player == null) return;
        lastKnownPosition = Math.max(0L, position);
        resumePending = false;
        // Saving resumes only for kinds VodResumePolicy accepts.
        resumeActive = VodResumePolicy.eligible(streamKind);
        player.seekTo(Math.max(0, position));
        player.play();
        scheduleVodSave();
    }

    /**
     * Decides where playback starts: at once for items without a resume key, at the recovery
     * position for restarts, directly at the saved point for continue requests, or after asking.
     */
    void startVodPlayback(JSONObject playbackMetadata) throws Exception {
        resumeActive = false;
        resumePending = false;
        lastResumeSaved = -1;
        activeResumeKey = VodResumePolicy.eligible(streamKind)
                ? VodResumePolicy.key(playbackMetadata.optString("resumeIdentity", channelId))
                : "";
        // Items without a resume key play at once from the start.
        if (activeResumeKey.isEmpty()) {
            player.play();
            return;
        }
        // Recovery restarts go straight to their position without asking.
        if (playbackMetadata.has("recoveryPositionMs126")) {
            beginVodPlayback(Math.max(0L, playbackMetadata.optLong("recoveryPositionMs126")));
            return;
        }
        // The saved position is normalized the same way rememberVodPosition stored it, with -1 as
        // the duration when none was saved.
        SharedPreferences positions = getSharedPreferences("vod-resume", MODE_PRIVATE);
        long saved = VodResumePolicy.position(
                positions.getLong(activeResumeKey, 0),
                positions.getLong(activeResumeKey + "-duration", -1),
                false);
        JSONObject traktResume = playbackMetadata.optJSONObject("traktIdentity");
        String localState = positions.getString(activeResumeKey + "-details", null);
        long localUpdated = 0;
        if (localState != null) {
            try { localUpdated = new JSONObject(localState).optLong("updated"); }
            catch (JSONException ignored) {}
        }
        // A newer remote position wins over the local one.
        long stored = traktResume != null && traktResume.optLong("updated") > localUpdated
                ? traktResume.optLong("position") : 0;
        // For example, local updated 1,000 and remote updated 2,000 with a remote position of
        // 600,000 resume at 600,000.
        if (stored > 0) saved = stored;
        // Starts without asking when nothing is saved, when the page's continue key names this
        // item, or when asked to resume from TraktSync data.
        if (saved == 0 || activeResumeKey.equals(playbackMetadata.optString("continueKey")) || playbackMetadata.optBoolean("resumeFromTrakt")) {
            beginVodPlayback(saved);
            return;
        }
        // Blocks saves and recovery while the user decides.
        resumePending = true;
        trackDialog = true;
        controlsHandler.removeCallbacks(hidePlaybackControls);
        String resumeTitle = playbackMetadata.optString("title", "Resume playback");
        long resumePosition = saved;
        AlertDialog dialog = new TheaterDialogBuilder(this)
                .setTitle(resumeTitle)
                .setMessage("Resume from " + VodResumePolicy.time(saved) + "?")
                .setPositiveButton("Resume", (item, which) -> beginVodPlayback(resumePosition))
                .setNeutralButton("Start over", (item, which) -> {
                    eraseResumePoint();
                    beginVodPlayback(0);
                })
                .setNegativeButton("Cancel", (item, which) -> stopFromPlayer())
                .create();
        // Cancelling with Back stops playback, the same as the Cancel button.
        dialog.setOnCancelListener(item -> stopFromPlayer());
        // Dismissal runs after any button, clearing the pending state so saving and the controls
        // timer resume.
        dialog.setOnDismissListener(item -> {
            trackDialog = false;
            resumePending = false;
            resetControlsTimer();
        });
        dialog.show();
    }

    /**
     * Dialog for non-live playback: on a worker it builds an id to name map from every service's
     * cached catalog, then lists up to ten recent ids, skipping the current channel, duplicates
     * and ids with no name.
     */
    void recentChannels() {
        trackDialog = true;
        controlsHandler.removeCallbacks(hidePlaybackControls);
        io.execute(() -> {
            try {
                JSONObject state = Vault.read(this, "state");
                JSONArray recent = state == null ? null : state.optJSONArray("recent");
                JSONArray services = state == null ? null : state.optJSONArray("services");
                Map<String, String> names = new HashMap<>();
                if (services != null) for (int i = 0; i < services.length(); i++) {
                    String service = services.getJSONObject(i).optString("id");
                    JSONObject cached = Vault.read(this, "catalog-" + service);
                    JSONObject manifest = CatalogStore.read(this, "library-" + service + "-live");
                    JSONArray chans = cached == null ? new JSONArray() : cached.optJSONArray("items");
                    // Split catalogs keep their channels in numbered parts.
                    if (manifest != null && manifest.optInt("schema") == 1) {
                        // Schema 1 manifests replace the single catalog with the concatenated
                        // parts named by generation and index; parts 3 reads the -0, -1 and -2
                        // entries.
                        chans = new JSONArray();
                        for (int p = 0; p < manifest.optInt("parts"); p++) {
                            JSONObject part = CatalogStore.read(this, "library-" + service + "-live-" + manifest.optString("generation") + "-" + p);
                            JSONArray values = part == null ? null : part.optJSONArray("items");
                            if (values != null) for (int v = 0; v < values.length(); v++) chans.put(values.get(v));
                        }
                    }
                    // A catalog without an items array is skipped.
                    if (chans == null) continue;
                    for (int j = 0; j < chans.length(); j++) {
                        JSONObject chan = chans.getJSONObject(j);
                        names.put(chan.optString("id"), chan.optString("name"));
                    }
                }
                List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
                // The recent list is scanned in order until ten ids are collected; for example,
                // with the current channel first in the list, the next ten distinct known ids are
                // shown.
                if (recent != null) for (int i = 0; i < recent.length() && ids.size() < 10; i++) {
                    String id = recent.optString(i);
                    if (!id.equals(channelId) && names.containsKey(id) && !ids.contains(id)) {
                        ids.add(id);
                        labels.add(names.get(id));
                    }
                }
                runOnUiThread(() -> {
                    // The activity may have closed while the worker ran.
                    if (isDestroyed()) return;
                    AlertDialog.Builder dialog = new TheaterDialogBuilder(this).setTitle("Previous channels");
                    if (ids.isEmpty()) dialog.setMessage("No previous channels yet.");
                    else dialog.setItems(labels.toArray(new String[0]), (ignored, which) -> {
                        try { event("recentChannel", new JSONObject().put("id", ids.get(which))); }
                        catch (Exception ignored2) {}
                    });
                    AlertDialog shown = dialog.setNegativeButton("Close", null).create();
                    shown.setOnDismissListener(unused -> {
                        trackDialog = false;
                        resetControlsTimer();
                    });
                    shown.show();
                });
            } catch (Exception error) {
                // Any read failure restores the timer and shows a toast instead of the dialog.
                runOnUiThread(() -> {
                    trackDialog = false;
                    resetControlsTimer();
                    Toast.makeText(this, "Could not read previous channels", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Updates play and pause at once, then checks on a worker whether this channel is being
     * recorded and sets the record icon, unless the channel changed meanwhile.
     */
    void updateControlIcons() {
        // The isShutdown check avoids submitting to the pool after onDestroy has shut it down.
        if (isDestroyed() || io.isShutdown() || player == null || playButton == null) return;
        playButton.setImageDrawable(new PlaybackIcon(player.getPlayWhenReady() ? "pause" : "play"));
        playButton.setContentDescription(player.getPlayWhenReady() ? "Pause" : "Play");
        if (playButton.hasFocus()) controlLabel.setText(playButton.getContentDescription());
        String expectedChannel = channelId;
        io.execute(() -> {
            try {
                JSONArray records = RecordService.list(this);
                boolean active = false;
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    if (expectedChannel.equals(record.optString("channelId")) && RecordService.active.containsKey(record.optString("id"))) active = true;
                }
                boolean recording = active;
                runOnUiThread(() -> {
                    if (isDestroyed() || !expectedChannel.equals(channelId)) return;
                    recordButton.setImageDrawable(new PlaybackIcon(recording ? "record-stop" : "record"));
                    recordButton.setContentDescription(recording ? "Stop recording" : "Start recording");
                    if (recordButton.hasFocus()) controlLabel.setText(recordButton.getContentDescription());
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Live only: offers to stop an active recording of this channel or to start one of a chosen
     * length.
     */
    void recordFromPlayer() {
        if (isDestroyed() || io.isShutdown()) return;
        if (!"live".equals(streamKind)) {
            Toast.makeText(this, "Recording is available for live channels", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject channel;
        // Copied so adding minutes does not change currentPlayback.
        try { channel = new JSONObject(currentPlayback.toString()); }
        catch (Exception ignored) { return; }
        trackDialog = true;
        controlsHandler.removeCallbacks(hidePlaybackControls);
        io.execute(() -> {
            try {
                JSONArray records = RecordService.list(this);
                String active = null;
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    if (channel.optString("channelId").equals(record.optString("channelId")) && RecordService.active.containsKey(record.optString("id"))) active = record.optString("id");
                }
                String activeId = active;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    AlertDialog.Builder dialog = new TheaterDialogBuilder(this)
                            .setTitle(activeId == null ? "Record " + channel.optString("title") : "Recording in progress");
                    if (activeId != null) dialog.setMessage("Stop recording this channel?")
                            .setPositiveButton("Stop recording", (ignored, which) -> { RecordService.stop(activeId); updateControlIcons(); });
                    else {
                        String[] choices = {"30 minutes", "1 hour", "2 hours", "3 hours"};
                        int[] minutes = {30, 60, 120, 180};
                        // Durations map by index, so choosing 1 hour sets minutes to 60.
                        dialog.setItems(choices, (ignored, which) -> io.execute(() -> {
                            try {
                                channel.put("minutes", minutes[which]);
                                // Goes through operation, so the same guard, id creation and
                                // notification request apply.
                                operation("recordStart", channel);
                                runOnUiThread(() -> {
                                    Toast.makeText(this, "Recording started", Toast.LENGTH_SHORT).show();
                                    // The record icon is refreshed 500 ms later.
                                    controlsHandler.postDelayed(this::updateControlIcons, 500);
                                });
                            } catch (Exception error) { runOnUiThread(() -> new TheaterDialogBuilder(this).setTitle("Recording could not start")
                                    .setMessage(Net.message(error)).setPositiveButton("Close", null).show()); }
                        }));
                    }
                    AlertDialog shown = dialog.setNegativeButton("Cancel", null).create();
                    shown.setOnDismissListener(ignored -> {
                        trackDialog = false;
                        resetControlsTimer();
                    });
                    shown.show();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    trackDialog = false;
                    resetControlsTimer();
                    Toast.makeText(this, Net.message(error), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Restarts auto-hide, 10 seconds with VR controls and 6 otherwise; no timer runs while the
     * strip, a dialog or a drag is open, or outside fullscreen.
     */
    void resetControlsTimer() {
        if (recentVisible) {
            controlsHandler.removeCallbacks(hidePlaybackControls);
            return;
        }
        if (programInfoVisible) return;
        controlsHandler.removeCallbacks(hidePlaybackControls);
        if (!trackDialog && !scrubbing && fullscreen) controlsHandler.postDelayed(hidePlaybackControls, vrControls ? 10_000 : 6_000);
    }

    /**
     * Describes channel layout and language; for example, 6 channels in de gives 5.1 surround ·
     * German in an English locale.
     */
    String audioDescription(Format audio) {
        if (audio == null) return "Audio information unavailable";
        String layout = audio.channelCount == 1 ? "Mono" : audio.channelCount == 2 ? "Stereo"
                : audio.channelCount == 6 ? "5.1 surround" : audio.channelCount == 8 ? "7.1 surround"
                : audio.channelCount > 0 ? audio.channelCount + " channels" : "Audio";
        String language = audio.language == null || audio.language.isEmpty() ? "" :
                " · " + new Locale(audio.language).getDisplayLanguage(Locale.getDefault());
        return layout + language;
    }

    /**
     * Adds the seek row under the controls; the bar spans PlaybackProgressPolicy.SCALE steps and
     * moves 100 steps per key press.
     */
    void addPlaybackProgress() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(8), dp(8), 0);
        positionLabel = new TextView(this);
        positionLabel.setTextColor(Color.WHITE);
        positionLabel.setTextSize(13);
        row.addView(positionLabel);
        playbackProgress = new SeekBar(this);
        playbackProgress.setMax(PlaybackProgressPolicy.SCALE);
        playbackProgress.setKeyProgressIncrement(100);
        playbackProgress.setContentDescription("Playback position");
        playbackProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(Color.rgb(59, 190, 242)));
        playbackProgress.setThumbTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
        row.addView(playbackProgress, new LinearLayout.LayoutParams(0, dp(44), 1));
        durationLabel = new TextView(this);
        durationLabel.setTextColor(Color.WHITE);
        durationLabel.setTextSize(13);
        row.addView(durationLabel);
        playbackActions.addView(row);
        playbackProgress.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                controlLabel.setText("Playback position · Left / Right to seek");
                resetControlsTimer();
            }
        });
        playbackProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves on seekable items seek; progress set by refreshProgress is
                // ignored here.
                if (!fromUser || player == null || !player.isCurrentMediaItemSeekable()) return;
                long position = PlaybackProgressPolicy.position(progress, player.getDuration());
                player.seekTo(position);
                positionLabel.setText(PlaybackProgressPolicy.time(position));
                resetControlsTimer();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging holds auto-hide and stall sampling until the finger lifts.
                scrubbing = true; controlsHandler.removeCallbacks(hidePlaybackControls);
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { scrubbing = false; refreshProgress(); resetControlsTimer(); }
        });
    }

    /**
     * An unknown duration of 0 or less disables seeking and shows LIVE or --:--.
     */
    void refreshProgress() {
        if (player == null || playbackProgress == null) return;
        long total = player.getDuration(), position = player.getCurrentPosition();
        boolean known = total > 0, seekable = known && player.isCurrentMediaItemSeekable();
        playbackProgress.setEnabled(seekable);
        playbackProgress.setAlpha(seekable ? 1.0f : 0.45f);
        // While dragging, the thumb and time are left as the user set them.
        if (!scrubbing) {
            playbackProgress.setProgress(PlaybackProgressPolicy.progress(position, total));
            playbackProgress.setSecondaryProgress(PlaybackProgressPolicy.progress(player.getBufferedPosition(), total));
            positionLabel.setText(known ? PlaybackProgressPolicy.time(position) : "live".equals(streamKind) ? "LIVE" : "--:--");
        }
        durationLabel.setText(known ? PlaybackProgressPolicy.time(total) : "live".equals(streamKind) ? "No seek window" : "--:--");
        playbackProgress.setContentDescription(seekable
                ? "Playback position " + PlaybackProgressPolicy.time(position)
                + " of " + PlaybackProgressPolicy.time(total)
                : "Playback position — seeking unavailable");
    }

    /**
     * Opens the recent-channel strip in the panel and asks the page for rows; rows arrive later
     * through recentChannels128.
     */
    void showRecentChannels() {
        if (!fullscreen || !"live".equals(streamKind) || playbackActions == null) return;
        hideProgramInformation();
        if (recentRow == null) {
            recentRow = new RecentChannels(this, id -> {
                hideRecentChannels();
                hidePlaybackControls.run();
                try { event("recentChannel", new JSONObject().put("id", id)); }
                catch (Exception ignored) {}
            });
            recentRow.closeAction = () -> { hideRecentChannels(); showControls(); };
            // The strip is added once and reused afterwards.
            playbackActions.addView(recentRow);
        }
        recentVisible = true;
        recentRow.setVisibility(View.VISIBLE);
        recentRow.loading();
        controlsHandler.removeCallbacks(hidePlaybackControls);
        // Each request gets a new number. hideRecentChannels bumps it too, so replies to older
        // requests can be told apart.
        try { event("recentChannelsRequest128", new JSONObject().put("request", ++recentRequest)); }
        catch (Exception ignored) {}
    }

    /**
     * Closes the strip and invalidates any pending request, so late rows are ignored.
     */
    void hideRecentChannels() {
        recentVisible = false;
        // Invalidates any pending recent-channels request.
        ++recentRequest;
        if (recentRow != null) {
            recentRow.setVisibility(View.GONE);
            recentRow.cancelImages();
        }
    }

    /**
     * Keys for the open strip: left and right move, OK picks, Back and Up close to the controls,
     * and Down is swallowed; other keys fall through. True means the key was consumed.
     */
    boolean recentKey(KeyEvent event) {
        if (!recentVisible) return false;
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                recentRow.move(key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
            return true;
        }
        // Repeats are ignored, so holding OK picks once.
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                recentRow.pick();
            return true;
        }
        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_DPAD_UP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // Back sets dismissKey so its up event does not also leave fullscreen.
                dismissKey = key == KeyEvent.KEYCODE_BACK; hideRecentChannels(); showControls();
            }
            return true;
        }
        return key == KeyEvent.KEYCODE_DPAD_DOWN;
    }

    /**
     * Shows interactive controls and asks the page for fresh program details.
     */
    void showControls() {
        displayControls(true);
        try { event("programInfoRequest", new JSONObject()); } catch (Exception ignored) {}
    }

    /**
     * Missing fields fall back to the playback title and a default description.
     */
    void updateProgramInformation() {
        NowPlaying.refresh(this);
        if (programInfoText == null) return;
        JSONObject programInfo = currentPlayback.optJSONObject("programInfo");
        if (programInfo == null) programInfo = new JSONObject();
        programInfoText.setText(programInfo.optString("channel", currentPlayback.optString("title")) + "\n" +
            programInfo.optString("title", currentPlayback.optString("title")) + "\n" +
            programInfo.optString("time") + "\n\n" +
            programInfo.optString("description", "No program information available."));
        Theme.surface(this, programInfoOverlay, programInfoText);
    }

    /**
     * Shows a banner with the channel name for 1.9 seconds, then fades it over 220 ms; the logo
     * loads on a worker and appears only if the banner is still current and visible.
     */
    void showChannelChangeInfo(String channelName, String logoUrl) {
        if (!fullscreen || !"live".equals(streamKind) || playerFrame == null) return;
        if (zapChannelOverlay == null) {
            zapChannelOverlay = new LinearLayout(this);
            zapChannelOverlay.setGravity(Gravity.CENTER_VERTICAL);
            zapChannelOverlay.setOrientation(LinearLayout.HORIZONTAL);
            zapChannelLogo = new ImageView(this);
            zapChannelLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            zapChannelOverlay.addView(zapChannelLogo, new LinearLayout.LayoutParams(dp(22), dp(22)));
            zapChannelName = new TextView(this);
            zapChannelName.setTextColor(Color.WHITE);
            zapChannelName.setTextSize(16);
            zapChannelName.setShadowLayer(dp(3), 0, dp(1), Color.BLACK);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.setMargins(dp(7), 0, 0, 0);
            zapChannelOverlay.addView(zapChannelName, nameParams);
            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32), Gravity.TOP | Gravity.START);
            overlayParams.setMargins(dp(22), dp(20), dp(22), 0);
            playerFrame.addView(zapChannelOverlay, overlayParams);
        }
        // Taken before anything else, so every earlier banner's timers and loads become stale.
        final int token = ++zapChannelToken;
        zapChannelOverlay.animate().cancel();
        zapChannelOverlay.setAlpha(1f);
        zapChannelOverlay.setVisibility(View.VISIBLE);
        zapChannelName.setText(channelName == null ? "" : channelName);
        NowPlaying.show(this);
        zapChannelLogo.setImageDrawable(null);
        zapChannelLogo.setVisibility(View.GONE);
        if (hideZapChannel != null) controlsHandler.removeCallbacks(hideZapChannel);
        // Only the most recent channel change may fade out and hide the overlay.
        hideZapChannel = () -> {
            if (token != zapChannelToken) return;
            LinearLayout overlay = zapChannelOverlay;
            if (overlay == null) return;
            NowPlaying.fade(this);
            overlay.animate().alpha(0f).setDuration(220L).withEndAction(() -> {
                if (token != zapChannelToken) return;
                LinearLayout endOverlay = zapChannelOverlay;
                if (endOverlay == null) return;
                NowPlaying.hide(this);
                endOverlay.setVisibility(View.GONE);
            }).start();
        };
        controlsHandler.postDelayed(hideZapChannel, 1900L);
        // Only http and https logos load, and not after the pool has shut down.
        if (logoUrl == null || !(logoUrl.startsWith("https://") || logoUrl.startsWith("http://")) || io.isShutdown()) return;
        // Load the channel logo off the UI thread, capped at 256 KB and downsampled to about 256 px.
        io.execute(() -> {
            try {
                byte[] bytes;
                try (Net.Response response = Net.open(logoUrl, null, 0, new URL(logoUrl), 2500);
                     ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                    // Non-200 responses leave the banner without a logo.
                    if (response.status != 200) return;
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = response.stream.read(buffer)) != -1) {
                        stream.write(buffer, 0, read);
                        // Logos larger than 262,144 bytes are abandoned.
                        if (stream.size() > 262144) return;
                    }
                    bytes = stream.toByteArray();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Images of unknown size or wider or taller than 8,192 pixels are rejected before
                // their pixels are decoded.
                if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 8192 || options.outHeight > 8192) return;
                // The sample size doubles until the longest side fits 256; for 1,000 pixels, 500
                // is still too large and 250 fits, giving 4.
                options.inSampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 256) options.inSampleSize *= 2;
                options.inJustDecodeBounds = false;
                Bitmap logo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (logo == null) return;
                runOnUiThread(() -> {
                    // A newer banner makes this logo stale.
                    if (token != zapChannelToken) return;
                    LinearLayout overlay = zapChannelOverlay;
                    if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
                        zapChannelLogo.setImageBitmap(logo);
                        zapChannelLogo.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Opens the program panel only while fullscreen controls are visible, and stops auto-hide.
     */
    void showProgramInformation() {
        if (!fullscreen || playbackActions == null || playbackActions.getVisibility() != View.VISIBLE) return;
        if (programInfoOverlay == null) {
            programInfoOverlay = new ScrollView(this);
            programInfoOverlay.setBackgroundColor(Color.argb(235, 8, 13, 22));
            programInfoText = new TextView(this);
            programInfoText.setTextColor(Color.WHITE);
            programInfoText.setTextSize(18);
            programInfoText.setPadding(dp(28), dp(22), dp(28), dp(22));
            programInfoOverlay.addView(programInfoText);
            // On touch devices the panel height is capped at a third of the screen, for example
            // 200 pixels on a 600-pixel-high screen when that is less than 250 dp.
            int overlayHeight = touchControls ? Math.min(dp(250), getResources().getDisplayMetrics().heightPixels / 3) : dp(250);
            playerFrame.addView(programInfoOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, overlayHeight, Gravity.TOP));
        }
        programInfoVisible = true;
        updateProgramInformation();
        programInfoOverlay.setVisibility(View.VISIBLE);
        controlsHandler.removeCallbacks(hidePlaybackControls);
        try { event("programInfoRequest", new JSONObject()); } catch (Exception ignored) {}
    }

    void hideProgramInformation() {
        programInfoVisible = false;
        if (programInfoOverlay != null) programInfoOverlay.setVisibility(View.GONE);
    }

    /**
     * Shows the panel; interactive puts focus on play, otherwise focus stays on the video and the
     * label says how to reach the buttons.
     */
    void displayControls(boolean interactive) {
        if (player == null || !fullscreen) return;
        ensureControls();
        configureInput();
        updateControlIcons();
        Format audio = null;
        // The label uses the last selected audio track found across the groups.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) audio = group.getTrackFormat(i);
            }
        }
        audioInfo.setText(currentPlayback.optString("title", "") + " · " + audioDescription(audio));
        // Opacity is clamped to 40 to 100 percent. Glass style uses at least alpha 210, otherwise
        // opacity times 255 over 100; at 60, classic gives 153 and glass gives 210, since 144 is
        // raised to the minimum.
        int opacity = Math.max(40, Math.min(100, streamSettings.optInt("opacity", 100)));
        playbackActions.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0, Color.argb("glass".equals(streamSettings.optString("appearanceStyle")) && !streamSettings.optBoolean("disableGlassEffects") ? Math.max(210, opacity * 240 / 100) : opacity * 255 / 100, 8, 13, 22) }));
        controlsInteractive = interactive;
        playbackActions.setVisibility(View.VISIBLE);
        controlLabel.setText(interactive ? "Play / pause" : "Hold OK or press Menu for controls");
        if (interactive) playButton.requestFocus();
        else playerView.requestFocus();
        // Removing first keeps one progress loop even if one is already running.
        controlsHandler.removeCallbacks(updateProgress);
        updateProgress.run();
        resetControlsTimer();
    }

    /**
     * Drops any half-finished OK press and its pending reveal.
     */
    void cancelRemotePress() {
        controlsHandler.removeCallbacks(revealRemoteControls);
        remotePress.cancel();
    }

    /**
     * Seeks 30 seconds in the given direction through RemotePlaybackInput.seekTarget; streams that
     * cannot seek show a notice instead.
     */
    void remoteSeek(int direction) {
        if (player == null) return;
        if (!player.isCurrentMediaItemSeekable()) {
            if (fullscreen) {
                displayControls(false);
                controlLabel.setText("This stream does not support seeking");
            }
            Toast.makeText(this, "This stream does not support seeking", Toast.LENGTH_SHORT).show();
            return;
        }
        player.seekTo(RemotePlaybackInput.seekTarget(player.getCurrentPosition(), player.getDuration(), direction * 30000L));
        if (fullscreen) {
            // Visible controls only refresh progress; otherwise they open passively so the new
            // position shows.
            if (controlsInteractive) refreshProgress();
            else displayControls(false);
        }
    }

    /**
     * Toggles play and shows the change the same way as a seek.
     */
    void toggleRemotePlayback() {
        if (player == null) return;
        player.setPlayWhenReady(!player.getPlayWhenReady());
        if (fullscreen) {
            if (controlsInteractive) {
                updateControlIcons();
                refreshProgress();
                resetControlsTimer();
            } else displayControls(false);
        }
    }

    /**
     * Only Menu and Play/Pause can be remapped, each with a short and a hold action; when both are
     * default the key takes its normal path. The down press is consumed and remembered, and the
     * action runs on release.
     */
    private boolean handleRemappedKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return false;
        String prefix = keyCode == KeyEvent.KEYCODE_MENU ? "remoteMenu" : "remotePlay";
        String shortAction = remoteSettings.optString(prefix + "Short", "default");
        String holdAction = remoteSettings.optString(prefix + "Hold", "default");
        if ("default".equals(shortAction) && "default".equals(holdAction)) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the first down is recorded, so held repeats do not restart the press.
            if (event.getRepeatCount() == 0) remapKey = keyCode;
            return true;
        }
        // An up whose down was not taken here is consumed without action.
        if (event.getAction() != KeyEvent.ACTION_UP || remapKey != keyCode) return true;
        remapKey = 0;
        // A cancelled key, for example after focus was lost mid-press, does nothing.
        if (event.isCanceled()) return true;
        // A press counts as held when it lasted at least the system long-press timeout.
        boolean held = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
        String action = held ? holdAction : shortAction;
        // default means controls for Menu and pause for Play/Pause; with Menu short default and
        // hold guide, a short press toggles the controls.
        if ("default".equals(action)) action = keyCode == KeyEvent.KEYCODE_MENU ? "controls" : "pause";
        switch (action) {
            case "controls":
                if (controlsInteractive) hidePlaybackControls.run();
                else showControls();
                break;
            case "pause":
                toggleRemotePlayback();
                break;
            case "back":
                remoteSeek(-1);
                break;
            case "forward":
                remoteSeek(1);
                break;
            case "guide":
                if (isOnDemand()) stopFromPlayer();
                else setFullscreen(false);
                break;
            case "previous":
                if ("live".equals(streamKind)) {
                    try { event("previousChannel129", new JSONObject()); } catch (Exception ignored) {}
                }
                break;
        }
        return true;
    }

    /**
     * Routes keys in fullscreen: recent strip, program panel and remaps first, then ups, then
     * downs. Keys not handled fall through to the theater root or to the normal dispatch, which
     * reaches the page.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Held Back repeats are dropped, so one long press cannot close several layers.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() > 0) return true;
        // A showing theater dialog takes every key first.
        if (theaterDialog != null && theaterDialog.isShowing()) return theaterDialog.dispatchKeyEvent(event);
        // With a player dialog open, keys go to normal dispatch so the dialog receives them.
        if (fullscreen && playerView != null && !trackDialog) {
            boolean select = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
            boolean controlsVisible = controlsInteractive && playbackActions != null && playbackActions.getVisibility() == View.VISIBLE;
            boolean horizontal = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            boolean mediaKey = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
                keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
            if (recentKey(event)) return true;
            if (programInfoVisible) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    dismissKey = true;
                    hideProgramInformation();
                    showControls();
                }
                return true;
            }
            if (handleRemappedKey(event)) return true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && playbackActions != null && playbackActions.getVisibility() == View.VISIBLE) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if ("live".equals(streamKind)) showRecentChannels();
                    else showProgramInformation();
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // On OK release, a release result of 1 toggles play for non-live kinds and opens
                // the controls.
                if (select && remotePress.active()) {
                    if (event.isCanceled()) cancelRemotePress();
                    else {
                        controlsHandler.removeCallbacks(revealRemoteControls);
                        if (remotePress.release() == 1) {
                            if (!"live".equals(streamKind)) toggleRemotePlayback();
                            showControls();
                        }
                    }
                    return true;
                }
                // Ups of Menu and media keys are consumed since their downs acted; a Back up after
                // a dismissing down is swallowed once.
                if (keyCode == KeyEvent.KEYCODE_MENU || mediaKey || keyCode == KeyEvent.KEYCODE_BACK && dismissKey) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && dismissKey) dismissKey = false;
                    return true;
                }
                // Arrow ups are consumed while controls are hidden, matching the downs that acted.
                if (!controlsVisible && (horizontal || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Media key downs act once and their repeats are consumed.
                if (mediaKey) {
                    if (event.getRepeatCount() == 0) {
                        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) toggleRemotePlayback();
                        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && player != null) {
                            player.play();
                            displayControls(false);
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && player != null) {
                            player.pause();
                            displayControls(false);
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) stopFromPlayer();
                        else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) remoteSeek(-1);
                        else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) remoteSeek(1);
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if (event.getRepeatCount() == 0) {
                        cancelRemotePress();
                        if (controlsVisible) hidePlaybackControls.run();
                        else showControls();
                    }
                    return true;
                }
                // Further downs of a held OK are consumed.
                if (select && remotePress.active()) return true;
                if (select && !controlsVisible) {
                    // The OK down starts the press tracker; 550 ms later revealRemoteControls may
                    // open the controls.
                    if (event.getRepeatCount() == 0 && remotePress.begin()) controlsHandler.postDelayed(revealRemoteControls, 550L);
                    return true;
                }
                // Left and right seek 30 seconds, repeating at most every 250 ms while held; with
                // VR controls this works even while the controls show.
                if ((!controlsVisible || vrControls) && horizontal) {
                    long now = SystemClock.elapsedRealtime();
                    if (event.getRepeatCount() == 0 || now - lastSeekKey >= 250L) {
                        lastSeekKey = now;
                        remoteSeek(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                    }
                    return true;
                }
                // Up and down change live channels while controls are hidden, with up as -1.
                if (!controlsVisible && "live".equals(streamKind) && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    long now = SystemClock.elapsedRealtime();
                    if (event.getRepeatCount() == 0 || now - lastChannelKey > 250) {
                        lastChannelKey = now;
                        try { event("channelStep", new JSONObject().put("delta", keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1).put("source", "dpad")); } catch (Exception ignored) {}
                    }
                    return true;
                }
                // For other kinds Down opens the controls.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !controlsVisible && !"live".equals(streamKind)) {
                    showControls();
                    return true;
                }
                // Back closes visible controls and sets dismissKey so its up does not leave
                // fullscreen.
                if (keyCode == KeyEvent.KEYCODE_BACK && playbackActions != null && playbackActions.getVisibility() == View.VISIBLE) {
                    dismissKey = true;
                    hidePlaybackControls.run();
                    playerView.requestFocus();
                    return true;
                }
                if (controlsVisible) resetControlsTimer();
            }
        }
        // In the theater, Back acts on release through onBackPressed and other keys go to the root
        // view.
        if (theater != null && theater.active()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) onBackPressed();
                return true;
            }
            return root.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Turns joystick moves into seeks while VR controls are active in fullscreen.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (vrControls && fullscreen && player != null && !trackDialog && !programInfoVisible
                && event.getAction() == MotionEvent.ACTION_MOVE
                && (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            // Prefer the hat axis, then the left stick, then the right stick.
            float axis = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            // Values below 0.25 count as centered, so the next axis is tried.
            if (Math.abs(axis) < 0.25f) axis = event.getAxisValue(MotionEvent.AXIS_X);
            int direction = VrSeekInput.direction(Math.abs(axis) < 0.25f ? event.getAxisValue(MotionEvent.AXIS_Z) : axis);
            // A centered stick resets the direction, so the next push seeks at once.
            if (direction == 0) { vrStickDirection = 0; return true; }
            long now = SystemClock.elapsedRealtime();
            // Repeat seeks while the stick is held, at most every 300 ms.
            if (direction != vrStickDirection || now - lastVrSeek >= 300) {
                // A direction change seeks at once; the same direction repeats only after 300 ms.
                vrStickDirection = direction;
                lastVrSeek = now;
                remoteSeek(direction);
            }
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus drops a half-finished OK hold or remapped press, so the matching release
        // does not act.
        if (!hasFocus) { cancelRemotePress(); remapKey = 0; }
    }

    /**
     * Live and on-demand kinds are watched; recordings and unknown kinds are not.
     */
    boolean monitoredPlayback() { return "live".equals(streamKind) || isOnDemand(); }
    /**
     * Chooses buffer sizes from device type and memory; without ActivityManager, a 256 MB memory
     * class and 0 total memory are used.
     */
    PlaybackProfile playbackProfile() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        if (am != null) { am.getMemoryInfo(memory); }
        return PlaybackProfile.choose(isTelevision(), am != null && am.isLowRamDevice(),
                am == null ? 256 : am.getMemoryClass(), memory.totalMem);
    }
    /**
     * Recovery needs a foreground, watched, unsuppressed player that should be playing, with no
     * dialog, drag or Multiview in the way.
     */
    boolean canRecover() {
        return player != null && foreground && monitoredPlayback() && player.getPlayWhenReady()
                && player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE
                && !resumePending && !scrubbing && multiview == null;
    }
    /** Rendered output buffer count of the live stream, or -1 when it can't be measured. */
    long liveOutput() {
        // A hidden player frame counts as unmeasurable.
        if (player == null || !"live".equals(streamKind) || playerFrame == null
                || playerFrame.getVisibility() != View.VISIBLE) { return -1; }
        try {
            boolean seen = false;
            long total = 0;
            if (player.getVideoFormat() != null) {
                DecoderCounters counters = player.getVideoDecoderCounters();
                // ensureUpdated brings the counters up to date before they are read.
                if (counters != null) { counters.ensureUpdated(); total += counters.renderedOutputBufferCount; seen = true; }
            }
            if (player.getAudioFormat() != null) {
                DecoderCounters counters = player.getAudioDecoderCounters();
                if (counters != null) { counters.ensureUpdated(); total += counters.renderedOutputBufferCount; seen = true; }
            }
            // The sum covers video and audio buffers; -1 means neither decoder has counters yet.
            return seen ? total : -1;
        } catch (Exception ignored) { return -1; }
    }
    /**
     * Incrementing the token makes any reply or timeout for an earlier request stale.
     */
    void cancelLiveReconnect() {
        liveReconnectPending = false; liveReconnectToken++;
        if (liveReconnectTimeout != null) controlsHandler.removeCallbacks(liveReconnectTimeout);
        liveReconnectTimeout = null;
    }

    void recordRecoveryFailure() {
        // Stored in the same keys as other failures, replacing the previous one.
        getSharedPreferences("health", MODE_PRIVATE).edit()
                .putString("lastFailure", "Playback recovery could not restart")
                .putLong("at", System.currentTimeMillis()).apply();
    }

    /**
     * Runs once per request: the page's reply or the 8-second timeout, whichever comes first,
     * since cancelling bumps the token. It restarts only if the same live playback is current and
     * recovery still applies.
     */
    boolean completeLiveReconnect(long token, JSONObject source) {
        if (!liveReconnectPending || token != liveReconnectToken) return false;
        boolean due = playbackGeneration == liveReconnectGeneration
                && canRecover() && "live".equals(streamKind);
        cancelLiveReconnect();
        if (!due) return false;
        try {
            // Built from currentPlayback; a source with a non-empty url replaces the URL and
            // headers, with empty headers when none are given.
            JSONObject request = PlaybackRestart.request(currentPlayback, 0, false);
            if (source != null && !source.optString("url").isEmpty()) {
                request.put("url", source.getString("url"));
                request.put("headers", source.optJSONObject("headers") == null
                        ? new JSONObject() : source.getJSONObject("headers"));
            }
            restartPlayback(request, liveRecoveryReason);
            return true;
        } catch (Exception ignored) { recordRecoveryFailure(); return false; }
    }

    /**
     * Forces a rebuilt player by clearing playerConfig; the attempt count is read before the
     * restart.
     */
    void restartPlayback(JSONObject request, String reason) throws Exception {
        request.put("settings", new JSONObject(streamSettings.toString()));
        int attempts = playbackRecoveryPolicy.attempts;
        playerConfig = ""; startPlayer(request);
        getSharedPreferences("health", MODE_PRIVATE).edit()
                .putString("lastFailure", "Playback recovery " + attempts + ": " + reason)
                .putLong("at", System.currentTimeMillis())
                .putInt("playbackBufferMiB", streamProfile.targetBytes >= 0
                        ? streamProfile.targetBytes / (1024 * 1024) : 0).apply();
        event("playbackRecovery126", new JSONObject().put("attempt", attempts)
                .put("kind", isOnDemand() ? "vod" : "live").put("reason", reason));
    }

    /**
     * Lists supported tracks of one type, with Off for subtitles or Automatic for audio at index
     * 0; labels fall back to Track with its number, and the currently selected track is
     * preselected.
     */
    void tracks(int type) { if (player == null) return; List<String> labels = new ArrayList<>(); List<Tracks.Group> groups = new ArrayList<>(); List<Integer> tracks = new ArrayList<>(); labels.add(type == C.TRACK_TYPE_TEXT ? "Off" : "Automatic"); int selected = 0; for (Tracks.Group group : player.getCurrentTracks().getGroups()) { if (group.getType() != type) continue; for (int i = 0; i < group.length; i++) { if (!group.isTrackSupported(i)) continue; Format f = group.getTrackFormat(i); labels.add((f.label == null ? "Track " + labels.size() : f.label) + (f.language == null ? "" : " · " + f.language) + (type == C.TRACK_TYPE_AUDIO ? " · " + audioDescription(f) : "")); groups.add(group); tracks.add(i); if (group.isTrackSelected(i)) selected = labels.size() - 1; } }
    // Choosing 0 clears overrides and disables subtitles or re-enables automatic audio; another
    // choice overrides that track. The chosen language and subtitle state are saved per channel
    // for startPlayer to reapply.
    trackDialog = true; controlsHandler.removeCallbacks(hidePlaybackControls); AlertDialog d = new TheaterDialogBuilder(this).setTitle(type == C.TRACK_TYPE_TEXT ? "Subtitles" : "Audio tracks").setSingleChoiceItems(labels.toArray(new String[0]), selected, (dialog, choice) -> { TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type); String preferred = ""; if (choice == 0) b.setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT); else { b.setTrackTypeDisabled(type, false).addOverride(new TrackSelectionOverride(groups.get(choice - 1).getMediaTrackGroup(), tracks.get(choice - 1))); Format selectedFormat = groups.get(choice - 1).getTrackFormat(tracks.get(choice - 1)); preferred = selectedFormat.language == null ? "" : selectedFormat.language; } player.setTrackSelectionParameters(b.build()); getSharedPreferences("tracks", MODE_PRIVATE).edit().putString(channelId + ":" + type, preferred).putBoolean(channelId + ":textOff", player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)).apply(); dialog.dismiss(); }).setNegativeButton("Close", null).create(); d.setOnDismissListener(dialog -> { trackDialog = false; showControls(); }); d.show(); }
    /**
     * Each call takes a new generation, so an older delayed show is skipped.
     */
    void searchKeyboard(boolean visible) {
        int token = ++searchKeyboardGeneration;
        if (web == null) return;
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager == null) return;
        // Hiding happens at once and needs no generation check.
        if (!visible) { manager.hideSoftInputFromWindow(web.getWindowToken(), 0); return; }
        WebView target = web;
        // Refocuses the page's active input, so the keyboard attaches to it.
        String focus = "(function(){var e=document.activeElement;if(e&&e.matches('input,textarea'))e.focus();return true;})()";
        target.evaluateJavascript(focus, null);
        // Show the keyboard only if no newer request arrived and the WebView is unchanged.
        target.postDelayed(() -> {
            if (web == target && token == searchKeyboardGeneration) {
                manager.restartInput(target);
                manager.showSoftInput(target, InputMethodManager.SHOW_FORCED);
            }
        }, 120);
    }
    /**
     * Offers internal storage, each app movie folder on external volumes, or the system picker. A
     * chosen folder is probed on a worker with a test file before it is saved as the path,
     * replacing any tree or network setting.
     */
    void recordFolderChoices(String requestId) {
        if (chooserId != null) { reply(requestId, false, "Another folder dialog is already open."); return; }
        chooserId = requestId; List<File> folders = new ArrayList<>(); List<String> labels = new ArrayList<>();
        File internal = new File(getFilesDir(), "recordings"); folders.add(internal); labels.add("Internal app storage");
        // Null entries are volumes that are not available and are skipped.
        for (File external : getExternalFilesDirs(Environment.DIRECTORY_MOVIES)) { if (external == null) continue; folders.add(external); labels.add((Environment.isExternalStorageRemovable(external) ? "USB drive / SD card" : "Device shared storage") + " — Prometheus recordings"); }
        labels.add("Other folder / network provider…"); final boolean[] selected = new boolean[] {false};
        AlertDialog dialog = new TheaterDialogBuilder(this).setTitle("Recording folder").setItems(labels.toArray(new String[0]), (d, index) -> {
            selected[0] = true; chooserId = null;
            // The last entry's index equals folders.size and opens the system picker.
            if (index == folders.size()) { try { choose(requestId, "recordFolder", new JSONObject().put("system", true)); } catch (Exception e) { reply(requestId, false, Net.message(e)); } return; }
            File folder = folders.get(index);
            // Verify the folder is writable before saving it as the recording path.
            io.execute(() -> { try { if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Drive is unavailable or read-only."); File probe = File.createTempFile("write-check", ".tmp", folder); try (FileOutputStream out = new FileOutputStream(probe)) { out.write(0); } finally { probe.delete(); } getSharedPreferences("recording", MODE_PRIVATE).edit().putString("path", folder.getAbsolutePath()).remove("tree").remove("smbDestination").apply(); reply(requestId, true, new JSONObject().put("message", "Recording folder: " + folder.getAbsolutePath())); } catch (Exception e) { reply(requestId, false, Net.message(e)); } });
        }).setNegativeButton("Cancel", null).create();
        // Dismissing without a choice replies success with null.
        dialog.setOnDismissListener(d -> { if (!selected[0]) { chooserId = null; reply(requestId, true, null); } });
        dialog.show();
    }
    /**
     * Offers save or browse, browser transfer, or the system picker, for backup and restore.
     */
    void backupChoices(String requestId, String method, JSONObject request) {
        boolean backup = method.equals("backup"); String[] labels = backup
                ? new String[] {"Save .sqt file to Downloads", "Transfer .sqt file with browser", "Choose another location…"}
                : new String[] {"Browse backup files", "Transfer from a browser", "System file picker…"};
        final boolean[] selected = new boolean[] {false};
        AlertDialog dialog = new TheaterDialogBuilder(this).setTitle(backup ? "Export Prometheus backup" : "Restore Prometheus backup")
                .setItems(labels, (d, which) -> { selected[0] = true;
                    if (!backup && which == 0) { new BackupBrowser(this, localIo, value -> reply(requestId, true, value)).roots(); return; }
                    if (backup && which == 0) { saveBackupDownloads(requestId, request); return; }
                    if (which == 1) { backupTransfer(requestId, method, request); return; }
                    try { request.put("system", true); choose(requestId, method, request); }
                    catch (Exception e) { reply(requestId, false, Net.message(e)); }
                }).setNegativeButton("Cancel", null).create();
        // Dismissing without a choice replies success with null.
        dialog.setOnDismissListener(d -> { if (!selected[0]) reply(requestId, true, null); });
        dialog.show();
    }
    /**
     * Before API 29, or if saving fails, falls back to browser transfer.
     */
    void saveBackupDownloads(String requestId, JSONObject request) { io.execute(() -> {
            try { byte[] bytes = BackupFile.bytes(request.getJSONObject("data")); if (Build.VERSION.SDK_INT < 29) { runOnUiThread(() -> backupTransfer(requestId, "backup", request)); return; } String name = BackupFile.name(); Uri uri = BackupDownloads.save(getContentResolver(), name, bytes);
                reply(requestId, true, new JSONObject().put("message", "Saved " + name + " to Downloads / Prometheus").put("uri", uri.toString())); }
            catch (Exception e) { runOnUiThread(() -> backupTransfer(requestId, "backup", request)); }
        }); }
    /**
     * Opens a local-network transfer dialog; done guards one reply from either the transfer result
     * or the dismissal.
     */
    void backupTransfer(String requestId, String method, JSONObject request) {
        if (backupTransfer != null) { reply(requestId, false, "A backup transfer is already open."); return; }
        try { AtomicBoolean done = new AtomicBoolean();
            backupTransfer = new BackupTransfer(method.equals("backup") ? BackupFile.bytes(request.getJSONObject("data")) : null,
                result -> runOnUiThread(() -> { if (done.compareAndSet(false, true)) { reply(requestId, true, method.equals("backup") ? Boolean.TRUE : result); if (backupTransferDialog != null) backupTransferDialog.dismiss(); } }));
            String addresses = backupTransfer.addresses(); TextView body = new TextView(this);
            body.setText("On a phone or computer connected to the same home network, open:\n\n" + addresses + "\n\n"
                    + (method.equals("backup") ? "Download the .sqt file and keep it somewhere safe." : "Choose your backup file and press Restore on TV.")
                    + "\n\nKeep this screen open during transfer. This private link expires in 10 minutes. Backups may contain service passwords.");
            body.setTextIsSelectable(true); body.setTextSize(17); body.setPadding(dp(24), dp(20), dp(24), dp(20));
            backupTransferDialog = new TheaterDialogBuilder(this).setTitle("Prometheus backup transfer").setView(body).setNegativeButton("Cancel", null).create();
            // Dismissing closes the transfer; if no result came first, it replies success with
            // null.
            backupTransferDialog.setOnDismissListener(dialog -> { if (backupTransfer != null) backupTransfer.close(); backupTransfer = null; backupTransferDialog = null; if (done.compareAndSet(false, true)) reply(requestId, true, null); }); backupTransferDialog.show();
        } catch (Exception e) { if (backupTransfer != null) backupTransfer.close(); backupTransfer = null; reply(requestId, false, Net.message(e)); }
    }
    /** Rethrows any throwable unchanged, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T { throw (T) thrown; }
    /**
     * Routes file requests: backup or restore without the system flag open the choices dialog,
     * recordFolder opens the folder dialog, and anything else launches the matching document
     * intent with its result code. If no picker exists, localText12 fails, backup and restore fall
     * back to browser transfer, and others fail with a message.
     */
    void choose(String requestId, String method, JSONObject request) {
        try { TrialPolicy.guard(this, method, request);
        if ((method.equals("backup") || method.equals("restore")) && !request.optBoolean("system")) { backupChoices(requestId, method, request); return; }
        if (method.equals("recordFolder") && !request.optBoolean("system")) { recordFolderChoices(requestId); return; }
        if (chooserId != null) { reply(requestId, false, "Another file dialog is already open."); return; }
        chooserId = requestId; chooserMethod = method; final Intent intent;
        // The payload is held until onActivityResult writes it to the created document.
        if (method.equals("backup")) { backupPayload = request.optJSONObject("data"); intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, BackupFile.name()); fileRequest = 301; }
        else if (method.equals("restore")) { intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE); fileRequest = request.optBoolean("localText12") ? 305 : 302; }
        else if (method.equals("pickChannelVideo")) { intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); fileRequest = 304; }
        else { intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION); fileRequest = 303; }
        try { startActivityForResult(intent, fileRequest); } catch (Exception e) { if (request.optBoolean("localText12")) { chooserId = null; reply(requestId, false, "This TV has no document picker. Install a compatible document picker to choose a local playlist or guide."); return; } chooserId = null; if (method.equals("backup") || method.equals("restore")) backupTransfer(requestId, method, request);
            else reply(requestId, false, "This TV has no system folder picker. Use Internal app storage or an available external drive."); } } catch (Throwable thrown) { throw rethrow$(thrown); } }
    /**
     * Live streams ask the page for a fresh link and set an 8-second timeout that restarts with
     * the current one; on-demand items restart at once from a chosen position.
     */
    void recoverPlayback(String reason) {
        try {
            if (!canRecover() || liveReconnectPending) return;
            liveRecoveryReason = reason;
            if ("live".equals(streamKind)) {
                liveReconnectPending = true;
                liveReconnectGeneration = playbackGeneration;
                long token = ++liveReconnectToken;
                // The timeout captures this token, so it does nothing once the request is answered
                // or cancelled.
                liveReconnectTimeout = () -> completeLiveReconnect(token, null);
                controlsHandler.postDelayed(liveReconnectTimeout, 8000);
                event("liveReconnectRequest132", new JSONObject().put("token", token).put("id", channelId));
            } else {
                // The restart position comes from the current and last known positions, and
                // whether the player has an error.
                long position = PlaybackRestart.position(player.getCurrentPosition(), lastKnownPosition, player.getPlayerError() != null);
                restartPlayback(PlaybackRestart.request(currentPlayback, position, true), reason);
            }
        } catch (Exception e) {
            recordRecoveryFailure();
        }
    }

    /**
     * Launches the speech recognizer for one result; failure to launch replies with a message.
     */
    private void startVoiceSearch(String id) {
        if (voiceRequestId != null) { reply(id, false, "Voice search is already open."); return; }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a movie or series title")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        voiceRequestId = id;
        try { startActivityForResult(intent, VOICE_SEARCH_REQUEST); }
        catch (ActivityNotFoundException | SecurityException error) {
            voiceRequestId = null;
            reply(id, false, "Voice search is unavailable on this device. You can still type a title.");
        }
    }

    /**
     * Persists read and write access, probes by creating and deleting a file, then saves with
     * commit so a failed write is reported.
     */
    private void saveRecordingTree(Uri tree) throws Exception {
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        getContentResolver().takePersistableUriPermission(tree, flags);
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        // Write and delete a probe file to prove the folder is writable
        Uri probe = DocumentsContract.createDocument(getContentResolver(), parent, "application/octet-stream", "Prometheus-storage-test.tmp");
        if (probe == null) throw new IOException("The selected folder did not allow a test file.");
        try (OutputStream output = getContentResolver().openOutputStream(probe, "w")) { if (output == null) throw new IOException("The selected folder is unavailable."); output.write(0); }
        finally { DocumentsContract.deleteDocument(getContentResolver(), probe); }
        // commit writes synchronously and returns success; this runs on a worker, so the UI does
        // not wait.
        if (!getSharedPreferences("recording", MODE_PRIVATE).edit().putString("tree", tree.toString()).remove("path").remove("smbDestination").commit()) throw new IOException("Could not save the recording folder.");
    }

    /**
     * Delivers picker and voice results back to the waiting bridge request.
     */
    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // The voice result has its own code, outside the chooser's, and is handled here. The id is
        // cleared before replying so the result is delivered at most once.
        if (code == VOICE_SEARCH_REQUEST) {
            String id = voiceRequestId; voiceRequestId = null;
            if (id != null) {
                ArrayList<String> speech = result == RESULT_OK && data != null ?
                        data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
                reply(id, true, speech == null || speech.isEmpty() ? null : speech.get(0));
            }
            return;
        }
        // Codes outside 301 to 305, or with no pending chooser, are ignored.
        if (code < 301 || code > 305 || chooserId == null) return;
        String id = chooserId; chooserId = null;
        // A cancelled or empty result replies success with null.
        if (result != RESULT_OK || data == null || data.getData() == null) { reply(id, true, null); return; }
        Uri uri = data.getData();
        io.execute(() -> {
            // Results for code 305 go to ViewingAppointments.deliver with the request id.
            if (code == 305) {
                ViewingAppointments.deliver(this, uri, id);
                return;
            }
            try {
                if (code == 301) {
                    try (OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
                        output.write(BackupFile.bytes(backupPayload));
                    }
                    reply(id, true, true);
                } else if (code == 302) {
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        reply(id, true, BackupFile.read(input));
                    }
                } else if (code == 304) {
                    // The persistable read grant keeps the chosen video readable after the app
                    // restarts.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    reply(id, true, uri.toString());
                } else {
                    saveRecordingTree(uri);
                    reply(id, true, new JSONObject().put("message", "Recording folder updated."));
                }
            } catch (Exception error) { reply(id, false, Net.message(error)); }
        });
    }

    /**
     * Fullscreen Back closes program info, then the controls, then leaves: live by the
     * fullscreenBack setting, on-demand through VodExit. Outside fullscreen the page handles Back
     * first, and only when it does not return true does the exit dialog show.
     */
    @Override
    public void onBackPressed() {
        if (activationScreen) { finish(); return; }
        if (web == null) return;
        if (fullscreen) {
            // Back closes one overlay at a time
            if (programInfoVisible) {
                hideProgramInformation();
                showControls();
            }
            else if (playbackActions != null && playbackActions.getVisibility() == View.VISIBLE)
                hidePlaybackControls.run();
            else if (!isOnDemand()) {
                if ("stop".equals(remoteSettings.optString("fullscreenBack"))) stopFromPlayer();
                else setFullscreen(false);
            } else VodExit.show(this);
            return;
        }
        // The page's result arrives as a JSON string, so a handled Back reads as the text true.
        web.evaluateJavascript("window.CDApp.back()", result -> {
            if ("true".equals(result) || exitDialogOpen) return;
            if (immersiveMode()) {
                requestTheaterExit();
                return;
            }
            exitDialogOpen = true;
            new TheaterDialogBuilder(this)
                .setTitle("Leave Prometheus?").setMessage("Any active recording continues in the background.")
                .setPositiveButton("Exit", (dialog, button) -> { exitDialogOpen = false; finish(); })
                .setNegativeButton("Keep watching", null).setOnDismissListener(dialog -> exitDialogOpen = false).show();
        });
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (activationScreen) { setIntent(intent); return; }
        // Replace the VIEW action so a later onStart does not handle the same intent again
        setIntent(new Intent(intent).setAction(Intent.ACTION_MAIN));
        // The original intent is still passed on, so its VIEW data is read once here.
        receiveBackupIntent(intent);
        Startup.newIntent(this, intent);
    }
    /**
     * Accepts only content or file VIEW URIs; reads on localIo, asks for confirmation, then stores
     * pendingBackup and tells the page, which takes it through takePendingBackup.
     */
    void receiveBackupIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
        Uri uri = intent.getData();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return;
        localIo.execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                JSONObject backup = BackupFile.read(input);
                runOnUiThread(() -> new TheaterDialogBuilder(this)
                        .setTitle("Restore Prometheus backup?")
                        .setMessage("Replace this installation's service configuration with the selected backup?")
                        .setPositiveButton("Restore", (dialog, button) -> {
                            pendingBackup = backup;
                            try { event("backupAvailable", new JSONObject()); } catch (Exception ignored) {}
                        })
                        .setNegativeButton("Cancel", null).show());
            } catch (Exception error) {
                runOnUiThread(() -> Toast.makeText(this, "Cannot read this Prometheus backup. Check file access permission.", Toast.LENGTH_LONG).show());
            }
        });
    }
    /**
     * Resumes the page and playback; the first monitor run waits 5 seconds.
     */
    @Override protected void onStart() {
        super.onStart();
        if (activationScreen) return;
        Startup.ensure(this);
        // A VIEW launch is handled once and then rewritten to MAIN so later starts do not repeat
        // it.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Intent intent = getIntent();
            setIntent(new Intent(intent).setAction(Intent.ACTION_MAIN));
            receiveBackupIntent(intent);
        }
        foreground = true;
        controlsHandler.removeCallbacks(monitorLive);
        controlsHandler.postDelayed(monitorLive, 5000);
        if (web != null) web.onResume();
        // Play resumes unless the resume dialog is still pending.
        if (player != null && !resumePending) {
            player.play();
            scheduleVodSave();
            if (fullscreen && playbackActions != null && playbackActions.getVisibility() == View.VISIBLE) {
                controlsHandler.removeCallbacks(updateProgress);
                updateProgress.run();
                resetControlsTimer();
            }
        }
    }
    /**
     * Pauses playback and the page, saves the resume point, and stops every timer and the monitor.
     */
    @Override protected void onStop() {
        cancelLiveReconnect();
        hideRecentChannels();
        if (traktSignIn != null) {
            traktSignIn.close();
        }
        foreground = false;
        controlsHandler.removeCallbacks(monitorLive);
        if (theater != null && !switchingMode) theater.pause();
        if (multiview != null) multiview.close();
        cancelRemotePress();
        rememberVodPosition();
        controlsHandler.removeCallbacks(saveVodProgress);
        controlsHandler.removeCallbacks(updateProgress);
        controlsHandler.removeCallbacks(hidePlaybackControls);
        foreground = false;
        if (player != null) player.pause();
        if (web != null) web.onPause();
        super.onStop();
    }
    /**
     * Tears down everything: closes dialogs and transfers, saves the position, shuts the pools and
     * releases the player and page.
     */
    @Override protected void onDestroy() {
        VodExit.dismiss(this);
        cancelLiveReconnect();
        hideRecentChannels();
        if (recentRow != null) recentRow.destroy();
        controlsHandler.removeCallbacks(monitorLive);
        if (traktSignIn != null) traktSignIn.close();
        finishTraktPlayback();
        if (multiview != null) multiview.close();
        if (theater != null) theater.destroy();
        if (playerFrame != null) cancelFullscreenTransition();
        if (backupTransfer != null) backupTransfer.close();
        cancelRemotePress();
        rememberVodPosition();
        controlsHandler.removeCallbacks(saveVodProgress);
        controlsHandler.removeCallbacks(hidePlaybackControls);
        if (wakeReceiver != null) unregisterReceiver(wakeReceiver);
        controlsHandler.removeCallbacks(updateProgress);
        // shutdownNow interrupts running io tasks, while localIo finishes its queued storage work.
        io.shutdownNow();
        localIo.shutdown();
        if (player != null) { player.release(); player = null; }
        if (web != null) {
            web.removeJavascriptInterface("Android");
            web.destroy();
        }
        super.onDestroy();
    }

    boolean immersiveMode() {
        return false;
    }

    boolean theaterAvailable() {
        return false;
    }

    /**
     * Called on a WebView background thread; UI and player work is posted to the UI thread, and
     * other work to the pools.
     */
    final class Bridge {
        @JavascriptInterface
        public void call(final String id, final String method, final String payload) {
            try {
                // A malformed payload replies with the parse error.
                final JSONObject request = new JSONObject(payload);
                // "viewing12" is passed to ViewingAppointments on the calling thread, before the switch.
                if ("viewing12".equals(method)) {
                    ViewingAppointments.call(MainActivity.this, id, request);
                    return;
                }
                switch (method) {
                    case "openAnyDebrid":
                    case "labClipboard":
                    case "clipboardRead":
                    case "clipboardHasText":
                    case "theaterSettings":
                    case "enterTheater":
                    case "exitTheater":
                    case "traktConnect":
                    case "play":
                    case "multiview":
                    case "preview":
                    case "overlay":
                    case "overlayPermission":
                    case "fullscreen":
                    case "leaveFullscreen":
                    case "pauseToggle":
                    case "stop":
                    case "recordPlay":
                    case "inputSettings":
                    case "liveReconnect132":
                    case "cancelLiveReconnect132":
                    case "playbackStatus129":
                    case "recentChannels128":
                    case "programInfo":
                    case "alarmPermission":
                        // Player and UI calls run on the UI thread
                        runOnUiThread(() -> {
                            try { reply(id, true, playerCall(method, request)); }
                            catch (Exception error) { reply(id, false, Net.message(error)); }
                        });
                        break;
                    case "searchKeyboard":
                        runOnUiThread(() -> {
                            try { searchKeyboard(request.optBoolean("visible")); reply(id, true, true); }
                            catch (Exception error) { reply(id, false, "On-screen keyboard unavailable. Use a physical keyboard."); }
                        });
                        break;
                    case "voiceSearch":
                        runOnUiThread(() -> startVoiceSearch(id));
                        break;
                    case "editField":
                        runOnUiThread(() -> RemoteTextEditor.show(MainActivity.this, request, value -> reply(id, true, value)));
                        break;
                    case "backup":
                    case "restore":
                    case "recordFolder":
                    case "pickChannelVideo":
                        // Pickers and chooser dialogs need the UI thread.
                        runOnUiThread(() -> choose(id, method, request));
                        break;
                    default:
                        // Local operations use their own single worker; the rest share the io pool
                        (isLocalOperation(method) ? localIo : io).execute(() -> {
                            try { reply(id, true, operation(method, request)); }
                            catch (Exception error) { reply(id, false, Net.message(error)); }
                        });
                }
            } catch (Exception error) { reply(id, false, Net.message(error)); }
        }
    }
}
