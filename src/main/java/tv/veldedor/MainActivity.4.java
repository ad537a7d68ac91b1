package tv.veldedor;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends Activity {
    FrameLayout root;
    WebView web;
    TheaterHost theater;
    FrameLayout playerFrame;

    PlayerView playerView;
    ExoPlayer player;
    LinearLayout playbackActions, controlRow;
    TextView audioInfo, controlLabel;
    Button touchRecentButton129;
    ImageButton playButton, recordButton, seekBackButton, seekForwardButton;
    ImageButton vrPreviousButton, vrNextButton, vrHideButton;
    View vrTapSurface;
    boolean controlsInteractive = false;
    boolean vrControls = false, touchControls = false, resumeActive = false, resumePending = false;
    private FrameLayout.LayoutParams previewBounds;
    private boolean returningToPreview;
    private boolean reduceMotion;
    JSONObject currentPlayback = new JSONObject();
    String channelId = "";
    String streamKind = "";
    boolean previewBlocked = false;
    boolean fullscreen = false;
    final Handler controlsHandler = new Handler(Looper.getMainLooper());
    final Runnable updateProgress = new Runnable() {
        @Override public void run() {
            // Reschedules itself every 500 ms only while fullscreen with the control strip
            // visible; once any condition fails it stops, and needs a new post to restart.
            if (fullscreen && player != null && playbackActions != null &&
                    playbackActions.getVisibility() == View.VISIBLE) {
                refreshProgress();
                controlsHandler.postDelayed(this, 500);
            }
        }
    };

    private void openExternalPlayer() {
        Uri uri = Uri.parse(currentPlayback.optString("url"));

        String scheme = uri.getScheme();
        JSONObject headers = currentPlayback.optJSONObject("headers");

        // && binds tighter than ||, so this blocks non-http/https/content schemes, or headers with
        // any key besides User-Agent. Example: {User-Agent, Referer} has length 2 > 1 and is
        // blocked; {User-Agent} alone passes.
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

    private void showStreamDetails() {
        if (player == null) return;

        Format video = player.getVideoFormat();
        // Example: a 4,500,000 bps stream shows "4.50 Mbps"; zero or negative values show
        // "Unavailable".
        String resolution = video != null && video.width > 0 && video.height > 0
                ? video.width + " × " + video.height
                : "Unavailable";
        // Prefers the codecs string, then the MIME type.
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

    private void updatePreviewBounds(JSONObject rect) {
        // In fullscreen the frame fills the root, so page geometry is ignored.
        if (fullscreen) return;

        // Cleared first so a hidden, blocked or zero-size rectangle hides the preview instead of
        // keeping old bounds.
        previewBounds = null;

        if (!previewBlocked && rect.optBoolean("visible") && player != null) {
            // The rectangle is in page units; multiplying by the WebView scale gives pixels.
            // Example: width 320 at scale 2.0 is 640 px.
            float scale = web.getScale();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (rect.optDouble("width") * scale),
                    (int) (rect.optDouble("height") * scale));

            params.leftMargin = (int) (rect.optDouble("x") * scale);
            params.topMargin = (int) (rect.optDouble("y") * scale);

            // The visible width is clipRight (default: full width), clamped to 0..width, so a
            // preview partly off the page's right edge is cut there.
            playerFrame.setClipBounds(new Rect(0, 0, Math.max(0, Math.min(
                    params.width, (int) (rect.optDouble("clipRight", rect.optDouble("width")) * scale))),
                    params.height));

            if (params.width > 0 && params.height > 0) {
                previewBounds = params;
            }
        }

        // During the reverse animation the layout is left to its end action.
        if (!returningToPreview) showPreviewBounds();
    }

    private void showPreviewBounds() {
        boolean visible =
                player != null && previewBounds != null && !previewBlocked;
        if (visible) playerFrame.setLayoutParams(previewBounds);
        playerFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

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
     * Only live streams animate; zero root size is excluded because the scale factors divide by
     * it.
     */
    private boolean canAnimatePreview() {
        return !reduceMotion && ValueAnimator.areAnimatorsEnabled() && player != null &&
                "live".equals(streamKind) &&
                previewBounds != null && !previewBlocked &&
                root.getWidth() > 0 && root.getHeight() > 0 &&
                playerFrame.getVisibility() == View.VISIBLE;
    }

    private void animatePlayer(float x, float y, float scaleX, float scaleY,
                               Runnable finished) {
        playerFrame.animate()
                .translationX(x).translationY(y)
                .scaleX(scaleX).scaleY(scaleY)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(finished).start();
    }

    void setFullscreen(boolean enabled) {
        // This runs before the early return, so a fullscreen request always drops the preview
        // clip.
        if (enabled) playerFrame.setClipBounds(null);

        if (enabled && player == null ||
                fullscreen == enabled) return;

        // Both values are read before the cancel and reset below change the state they depend on.
        boolean animate = canAnimatePreview();
        boolean replaceReverse = returningToPreview;

        // cancel() skips the pending withEndAction, so a reverse animation's cleanup never runs
        // and returningToPreview must be cleared by hand.
        playerFrame.animate().cancel();
        returningToPreview = false;
        if (!animate) resetPlayerTransform();
        fullscreen = enabled;

        try {
            event("fullscreen", new JSONObject().put("visible", enabled));
        } catch (Exception ignored) {
            // The player state has already changed.
        }

        // The built-in controller stays off; the custom strip built in ensureControls is used
        // instead.
        playerView.setUseController(false);
        playerView.hideController();

        if (enabled) {
            root.bringChildToFront(playerFrame);
            // A cancelled reverse animation leaves the frame part-way transformed, so the forward
            // animation continues from there instead of snapping back to the preview rectangle.
            if (animate && !replaceReverse) {
                // With pivot at the origin, translation plus scale lays the full-size frame
                // exactly over the preview. Example: a 640×360 preview in a 1920×1080 root gives
                // scale 0.333 on both axes.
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
            // Fullscreen always starts with the control strip hidden.
            hidePlaybackControls.run();
            if (animate) {
                animatePlayer(0, 0, 1, 1, () -> {
                    // The user may have left fullscreen before the animation ended; hiding the
                    // page then would leave it blank.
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
        // While true, updatePreviewBounds stores new bounds without relayout, so the shrinking
        // frame isn't moved mid-animation; the end action applies the latest bounds.
        returningToPreview = animate;
        // Without animation the frame stays hidden until updatePreviewBounds shows it again.
        if (!animate) playerFrame.setVisibility(View.GONE);

        if (web != null) {
            web.setVisibility(View.VISIBLE);
            web.requestFocus();
            web.evaluateJavascript("window.CDApp.restorePreview()", null);
        }

        if (animate) {
            animatePlayer(previewBounds.leftMargin, previewBounds.topMargin,
                    previewBounds.width / (float) root.getWidth(),
                    previewBounds.height / (float) root.getHeight(),
                    () -> {
                        returningToPreview = false;
                        resetPlayerTransform();
                        // The page is raised only after the animation so the shrinking player
                        // stays on top while it plays.
                        if (root != null && web != null) root.bringChildToFront(web);
                        showPreviewBounds();
                    });
        } else if (root != null && web != null) {
            root.bringChildToFront(web);
        }
    }

    /**
     * Rounds to whole pixels; at density 2.0, dp(14) is 28 px.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    ImageButton control(String icon, String label, Runnable action,
                        LinearLayout parent) {
        ImageButton button = new ImageButton(this);
        button.setImageDrawable(new PlaybackIcon(icon));
        button.setContentDescription(label);
        button.setTooltipText(label);
        button.setPadding(dp(14), dp(10), dp(14), dp(10));

        StateListDrawable focus = new StateListDrawable();

        // The focused state is added first because the empty state set matches every state and a
        // StateListDrawable uses the first match.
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
            // In VR mode focus may not move on a click, so the label is set here as well.
            if (vrControls) controlLabel.setText(button.getContentDescription());
            action.run();
            resetControlsTimer();
        });
        button.setOnHoverListener((view, event) -> {
            if (vrControls && event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                controlLabel.setText(button.getContentDescription());
                resetControlsTimer();
            }
            return false;
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(64), dp(56));
        params.setMargins(dp(4), 0, dp(4), 0);
        parent.addView(button, params);

        return button;
    }

    void ensureControls() {
        // Built once; later calls only reapply input settings via configureInput.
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

        touchRecentButton129 = new Button(this);
        touchRecentButton129.setText("Previous Channels");
        touchRecentButton129.setAllCaps(false);
        touchRecentButton129.setTextSize(12);
        touchRecentButton129.setMinWidth(0);
        touchRecentButton129.setMinHeight(dp(48));
        touchRecentButton129.setPadding(dp(14), 0, dp(14), 0);
        touchRecentButton129.setContentDescription("Open previous live channels");

        GradientDrawable touchChrome = new GradientDrawable();
        touchChrome.setColor(Color.argb(170, 26, 37, 51));
        touchChrome.setCornerRadius(dp(18));
        touchChrome.setStroke(dp(1), Color.argb(180, 255, 255, 255));
        touchRecentButton129.setBackground(touchChrome);
        touchRecentButton129.setOnClickListener(view -> showRecentChannels128());

        LinearLayout.LayoutParams touchParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
        touchParams.gravity = Gravity.CENTER_HORIZONTAL;
        touchParams.setMargins(0, dp(4), 0, dp(4));
        playbackActions.addView(touchRecentButton129, touchParams);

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
        // and on devices reporting the feature.
        if (theater != null) {
            control("cinema", "Cinema settings", () -> theater.settings(), controlRow);
        }

        control("info", "Stream info", this::showStreamDetails, controlRow);
        control("aspect", "Aspect ratio", this::showAspectRatio, controlRow);

        if (theater == null && getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            control("pip", "Picture-in-picture", this::enterPlaybackPip,
                    controlRow);
        }

        control("external", "Open in another player",
                this::openExternalPlayer, controlRow);
        // For live streams Guide returns to the preview with playback running; other kinds stop.
        control("guide", "Guide", () -> {
            if ("live".equals(streamKind)) {
                setFullscreen(false);
            } else {
                stopFromPlayer();
            }
        }, controlRow);
        control("stop", "Stop playback", this::stopFromPlayer, controlRow);
        control("recent", "Previous channels",
                () -> {
                    if ("live".equals(streamKind)) showRecentChannels128();
                    else recentChannels();
                },
                controlRow);
        control("info", "Program information", this::showProgramInformation,
                controlRow);
        // Starts with the pause icon; updateControlIcons switches it after each toggle.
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
        vrHideButton = control("close", "Hide controls", () -> {
            hidePlaybackControls.run();
            if (fullscreen) playerView.requestFocus();
        }, controlRow);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        playerFrame.addView(playbackActions, params);

        configureInput();
    }

    void stopFromPlayer() {
        // Transitions are cancelled and previewBounds cleared before setFullscreen(false), and the
        // player is released first, so canAnimatePreview is false and the frame is hidden at once.
        cancelLiveReconnect132();
        finishTraktPlayback();
        cancelFullscreenTransition();
        previewBounds = null;
        // Runs while the player still exists.
        rememberVodPosition();
        resumeActive = false;
        resumePending = false;
        controlsHandler.removeCallbacks(saveVodProgress);
        controlsHandler.removeCallbacks(hidePlaybackControls);

        if (player != null) {
            // The view is detached before the player is released.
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

        // Cleared after the stop event, leaving the strip's live-only controls hidden at the next
        // configureInput.
        channelId = "";
        streamKind = "";
    }

    void configureInput() {
        if (vrControls && vrTapSurface == null) {
            vrTapSurface = new View(this);
            vrTapSurface.setBackgroundColor(Color.TRANSPARENT);
            vrTapSurface.setContentDescription("Video playback controls");
            vrTapSurface.setFocusable(false);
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
            // Index 1 puts the tap surface just above the frame's first child and below views
            // added after it, including the control strip.
            playerFrame.addView(vrTapSurface, 1, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (vrTapSurface != null) {
            // The surface catches taps only in VR mode with an active player.
            vrTapSurface.setVisibility(vrControls && player != null ?
                    View.VISIBLE : View.GONE);
        }

        if (playbackActions == null) return;

        for (int index = 0; index < controlRow.getChildCount(); index++) {
            View child = controlRow.getChildAt(index);
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) child.getLayoutParams();

            // VR mode uses larger targets: 72×64 dp instead of 64×56 dp.
            params.width = dp(vrControls ? 72 : 64);
            params.height = dp(vrControls ? 64 : 56);
            child.setLayoutParams(params);
        }

        boolean live = "live".equals(streamKind);
        if (touchRecentButton129 != null) {
            // Shown only for live streams in touch or VR mode.
            touchRecentButton129.setVisibility(!touchControls && !vrControls || !live ?
                    View.GONE : View.VISIBLE);
        }

        if (vrPreviousButton != null) {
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

        // Seek buttons stay visible but disabled and dimmed when the item can't seek.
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
        // Channel stepping from the strip applies only to live streams in VR mode.
        if (!vrControls || !"live".equals(streamKind)) return;

        try {
            event("channelStep", new JSONObject()
                    .put("delta", delta).put("source", "button"));
        } catch (Exception ignored) {
            // A failed event leaves playback unchanged.
        }
    }
}
