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

public class MainActivity extends Activity {
  ExoPlayer player;
  private boolean switchingMode;
  private static final int FULLSCREEN_TRANSITION_MS = 200;
  BroadcastReceiver wakeReceiver;
  ScrollView programInfoOverlay;
  TextView programInfoText;
  private FrameLayout.LayoutParams previewBounds;
  private Multiview multiview;
  private static final int VOICE_SEARCH_REQUEST = 304;
  String voiceRequestId;
  private boolean vodStarted;
  private boolean activationScreen;
  private boolean reduceMotion;
  private boolean returningToPreview;
  private volatile long audioDelayUs;
  FrameLayout playerFrame;
  LinearLayout controlRow, playbackActions;
  SeekBar playbackProgress;
  TextView positionLabel, durationLabel;
  ImageButton seekBackButton, seekForwardButton, playButton;
  ImageButton recordButton;
  ImageView zapChannelLogo;
  TextView zapChannelName;
  LinearLayout zapChannelOverlay;
  boolean swipeCandidate129 = false; float swipeX129; float swipeY129; long swipeAt129;
  RecentChannels128 recentRow128; Button touchRecentButton129; int recentRequest128 = 0; boolean recentVisible128 = false;
  TextView controlLabel;

  int zapChannelToken135 = 0; Runnable hideZapChannel135;
  boolean programInfoVisible = false;
  PlayerView playerView;

  long lastVrSeek = 0; int vrStickDirection = 0;
  String chooserId;
  String chooserMethod;
  boolean exitDialogOpen = false;
  boolean controlsInteractive = false;
  boolean scrubbing = false;
  boolean vrControls = false, touchControls = false;
  View vrTapSurface;
  ImageButton vrPreviousButton, vrNextButton, vrHideButton;
  AlertDialog backupTransferDialog, theaterDialog;
  BackupTransfer backupTransfer;
  JSONObject backupPayload;
  TheaterHost theater;
  private JSONObject remoteSettings = new JSONObject();
  private int remapKey = 0;
  volatile JSONObject pendingBackup;
  TextView audioInfo;
  FrameLayout root;
  String activeResumeKey = "";
  boolean resumeActive = false;
  boolean resumePending = false;
  long lastResumeSaved = -1;
  JSONObject currentPlayback = new JSONObject();
  long activityStarted = SystemClock.elapsedRealtime();
  boolean startupFrameReported = false;
  long lastChannelKey = 0;
  String channelId = "";
  String streamKind = "";
  String playerConfig = "";
  boolean trackDialog = false;
  ExecutorService io = Executors.newFixedThreadPool(3);
  ExecutorService localIo = Executors.newSingleThreadExecutor();
  boolean previewBlocked = false;
  boolean fullscreen = false;
  boolean foreground = false;
  boolean liveReconnectPending132 = false;
  long liveReconnectToken132 = 0, liveReconnectGeneration132 = 0; String liveRecoveryReason132 = ""; int searchKeyboardGeneration = 0;
  Runnable liveReconnectTimeout132;
  final LiveRecoveryPolicy liveRecovery = new LiveRecoveryPolicy();
  final PlaybackRecoveryPolicy playbackRecovery126 = new PlaybackRecoveryPolicy();
  long playbackGeneration126 = 0;
  long lastKnownPosition126 = 0;
  PlaybackProfile streamProfile126 = PlaybackProfile.choose(false, false, 512, 0L);
  int fileRequest = 0;
  JSONObject streamSettings = new JSONObject();
  final Handler controlsHandler = new Handler(Looper.getMainLooper());
  boolean dismissKey = false;
  final RemotePlaybackInput remotePress = new RemotePlaybackInput();
  long lastSeekKey = 0;
  WebView web;
  TraktDeviceDialog traktSignIn;
  long lastTraktCheckpoint;
  final Runnable hidePlaybackControls = () -> {
    if (playerView != null) {
      hideRecentChannels128(); hideProgramInformation(); playerView.hideController(); controlsInteractive = false; scrubbing = false;
      // Stopping the progress loop here keeps it from running while the controls are hidden.
      controlsHandler.removeCallbacks(this.updateProgress);
      if (playbackActions != null) playbackActions.setVisibility(View.GONE);
      if (fullscreen) playerView.requestFocus();
    }
  };
  private String traktPlaybackAction = "";
  private boolean traktPlaybackComplete;

  final Runnable saveVodProgress = () -> {
    rememberVodPosition();
    // A Trakt checkpoint is sent at most once every 60 seconds, while local progress is saved on
    // every 10-second pass.
    if (player != null && player.isPlaying() && isOnDemand() && SystemClock.elapsedRealtime() - lastTraktCheckpoint > 60_000) {
      lastTraktCheckpoint = SystemClock.elapsedRealtime(); reportTraktPlayback("pause", false);
    }
    // The task reschedules itself only while resume tracking is active and the activity is alive.
    if (resumeActive && player != null && !isDestroyed()) controlsHandler.postDelayed(this.saveVodProgress, 10_000);
  };
  final Runnable updateProgress = () -> {
    // Progress refreshes every 500 ms only while the fullscreen action row is visible. Hiding the
    // row ends the loop.
    if (fullscreen && player != null && playbackActions != null && playbackActions.getVisibility() == View.VISIBLE) { refreshProgress(); controlsHandler.postDelayed(this.updateProgress, 500); }
  };
  final Runnable revealRemoteControls = () -> { if (fullscreen && player != null && remotePress.showMenu()) showControls(); };
  final Runnable monitorLive = new Runnable() {
    @Override public void run() {
      try {
        // The player is read once into a local so every check in this pass uses the same instance.
        ExoPlayer tunedPlayer = player;
        if (tunedPlayer == null) return;
        int state = tunedPlayer.getPlaybackState();
        // The on-demand position is recorded only while there is no player error, so a failed
        // player never overwrites the last good position.
        if (isOnDemand() && tunedPlayer.getPlayerError() == null) lastKnownPosition126 = Math.max(0, tunedPlayer.getCurrentPosition());
        boolean expectedPlayback = !liveReconnectPending132 && foreground && monitoredPlayback126() && multiview == null && !resumePending && !scrubbing &&
            tunedPlayer.getPlayWhenReady() && tunedPlayer.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE &&
            tunedPlayer.getPlayerError() == null && (state == Player.STATE_READY || state == Player.STATE_BUFFERING || ("live".equals(streamKind) && state == Player.STATE_ENDED));
        boolean stalled = "live".equals(streamKind) ?
          playbackRecovery126.sampleLive132(SystemClock.elapsedRealtime(), tunedPlayer.getCurrentPosition(), expectedPlayback,
              state != Player.STATE_READY, liveOutput132()) :
          playbackRecovery126.sample(SystemClock.elapsedRealtime(), tunedPlayer.getCurrentPosition(), expectedPlayback, state != Player.STATE_READY);
        if (stalled) recoverPlayback126(state == Player.STATE_BUFFERING ? "buffering without progress" :
            ("live".equals(streamKind) ? "live output or playback position stopped" : "playback position stopped"));
      } finally {
        // The finally block always clears any queued copy before rescheduling, so a second post
        // can never start a parallel 2-second loop. Polling stops once the app leaves the
        // foreground, the player is gone or playback is not monitored.
        controlsHandler.removeCallbacks(this);
        if (foreground && player != null && monitoredPlayback126()) controlsHandler.postDelayed(this, 2_000);
      }
    }
  };

  @Override public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    ExitDiagnostics.beginSession(this);
    if (isTelevision()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(11, 17, 27));
    web = new WebView(this);
    web.setBackgroundColor(Color.TRANSPARENT);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.addJavascriptInterface(new Bridge(), "Android");
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) { web.requestFocus(); }
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        getSharedPreferences("health", MODE_PRIVATE).edit().putString("lastFailure", detail.didCrash()
            ? "TV interface renderer crashed"
            : "TV interface renderer was stopped by Android (possible memory pressure)"
        ).putLong("at", System.currentTimeMillis()).apply();
        // The dead view is removed and destroyed, and web is set to null. reply, sendReply and
        // event all check web for null, so later calls become no-ops instead of touching a
        // destroyed WebView.
        root.removeView(view); view.destroy(); web = null; if (player != null) player.pause();
        // The dialog cannot be cancelled, so the only way out is Reload, which recreates the
        // activity and builds a new WebView.
        new TheaterDialogBuilder(MainActivity.this).setTitle("Reload Prometheus")
            .setMessage("The TV interface stopped. Reload to return to your saved channels.")
            .setCancelable(false).setPositiveButton("Reload", (dialog, which) -> recreate()).show();
        // Returning true marks the renderer loss as handled. Returning false would let the app
        // process be killed along with it.
        return true;
      }
      // Returning true for every request keeps the WebView on the page it was opened with; links
      // and redirects never navigate it.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
    });
    root.addView(web, new FrameLayout.LayoutParams(-1, -1));
    playerFrame = new FrameLayout(this); playerFrame.setBackgroundColor(Color.BLACK);
    playerView = inflateTheaterPlayer(this); playerView.setUseController(false); playerView.setControllerAutoShow(false);
    playerView.setOnClickListener(view -> { if (fullscreen) { if (controlsInteractive) hidePlaybackControls.run(); else showControls(); } });
    playerView.setControllerShowTimeoutMs(4000);
    // The player view is not focusable, so remote focus stays on the page until fullscreen code
    // requests it.
    playerView.setFocusable(false);
    playerFrame.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
    // The player frame starts hidden. The WebView is brought in front, and its transparent
    // background lets the player show through underneath.
    playerFrame.setVisibility(FrameLayout.GONE); root.addView(playerFrame); root.bringChildToFront(web); setContentView(root);
    if (immersiveMode()) theater = new TheaterHost(this);
    TrialPolicy.open(this, web, "file:///android_asset/index.html");
    wakeReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) { Startup117.wake(context, intent); }
    };
    IntentFilter wake = new IntentFilter(Intent.ACTION_SCREEN_ON);
    // From API 33, this receiver is registered as not exported, so other apps cannot deliver
    // broadcasts to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(wakeReceiver, wake, RECEIVER_NOT_EXPORTED); else registerReceiver(wakeReceiver, wake);
  }

  void reply(String id, boolean ok, Object value) {
    if (isDestroyed() || web == null) return;
    try {
      // The result goes under "value" on success and "error" on failure, and a null value becomes
      // JSON null. If building the JSON throws, no reply is sent.
      String result = new JSONObject().put("ok", ok).put(ok ? "value" : "error", value == null ? JSONObject.NULL : value).toString();
      runOnUiThread(() -> sendReply(id, result, 0));
    } catch (Exception ignored) {}
  }
  // Replies larger than 96 KiB are sent to the page in consecutive chunks.
  void sendReply(String id, String result, int offset) {
    if (isDestroyed() || web == null) return;
    // Replies within 96 KiB are inlined as a raw JSON literal in one call, and offset is ignored.
    // Longer ones are sent as quoted string pieces, because a cut can fall inside a JSON token.
    if (result.length() <= 96 * 1024) { web.evaluateJavascript("window.nativeReply(" + JSONObject.quote(id) + "," + result + ");", null); return; }
    int next = Math.min(result.length(), offset + 96 * 1024);
    String piece = "window.nativeReplyChunk(" + JSONObject.quote(id) + "," + JSONObject.quote(result.substring(offset, next)) + "," + (next == result.length()) + ");";
    // The next chunk is posted only from the callback of the previous evaluateJavascript, so
    // pieces reach the page in order. For a 200,000-char reply, the pieces are 0–98,304,
    // 98,304–196,608 and 196,608–200,000, and only the last carries true.
    web.evaluateJavascript(piece, ignored -> { if (next < result.length()) controlsHandler.post(() -> sendReply(id, result, next)); });
  }
  void event(String name, JSONObject data) {
    // The data object is inserted as a JSON literal, not quoted, so the page receives an object.
    runOnUiThread(() -> { if (!isDestroyed() && web != null) web.evaluateJavascript("window.nativeEvent(" + JSONObject.quote(name) + "," + data + ");", null); });
  }

  static boolean isLocalOperation(String command) {
    // Matching is exact and case-sensitive against this fixed list.
    return Arrays.asList("startupLive", "load", "save", "cacheRead", "cacheWrite", "cacheDelete", "catalogParts", "catalogLookup",
        "catalogMatches", "guideQuery", "guideChannelSearch", "guideProgramSearch129", "savedGuide", "takePendingBackup", "deviceInfo", "health", "screenStage", "vodHistory", "removeVodHistory").contains(command);
  }

  /**
   * A device counts as a television if its UI mode says so or it reports the leanback feature.
   */
  boolean isTelevision() { return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK); }

}
