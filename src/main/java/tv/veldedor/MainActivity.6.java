package tv.veldedor;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MainActivity extends Activity {
    FrameLayout root;
    FrameLayout playerFrame;
    PlayerView playerView;
    ExoPlayer player;
    TheaterHost theater;
    AlertDialog theaterDialog;

    LinearLayout zapChannelOverlay;
    ImageView zapChannelLogo;
    TextView zapChannelName;
    int zapChannelToken135 = 0;
    Runnable hideZapChannel135;
    ScrollView programInfoOverlay;
    TextView programInfoText;
    LinearLayout playbackActions;
    TextView controlLabel;
    ImageButton playButton;
    TextView audioInfo;
    boolean programInfoVisible = false;
    boolean controlsInteractive = false;
    boolean vrControls = false;
    boolean touchControls = false;
    JSONObject currentPlayback = new JSONObject();
    long lastChannelKey = 0L;
    String streamKind = "";
    boolean trackDialog = false;
    ExecutorService io = Executors.newFixedThreadPool(3);
    boolean fullscreen = false;
    private JSONObject remoteSettings = new JSONObject();
    private int remapKey = 0;
    JSONObject streamSettings = new JSONObject();
    final Handler controlsHandler = new Handler(Looper.getMainLooper());
    boolean dismissKey = false;
    final RemotePlaybackInput remotePress = new RemotePlaybackInput();
    long lastSeekKey = 0L;

    /**
     * Progress refresh loop: it re-posts itself every 500 ms and ends on its own once fullscreen
     * is left or the controls are hidden.
     */
    final Runnable updateProgress = () -> {
        if (!fullscreen || player == null || playbackActions == null || playbackActions.getVisibility() != View.VISIBLE) return;
        refreshProgress();
        controlsHandler.postDelayed(this.updateProgress, 500L);
    };

    final Runnable revealRemoteControls = () -> {
        if (fullscreen && player != null && remotePress.showMenu()) showControls();
    };

    void showControls() {
        displayControls(true);
        try { event("programInfoRequest", new JSONObject()); } catch (Exception ignored) {}
    }

    void updateProgramInformation() {
        NowPlaying117.refresh(this);
        if (programInfoText == null) return;
        JSONObject programInfo = currentPlayback.optJSONObject("programInfo");
        if (programInfo == null) programInfo = new JSONObject();
        programInfoText.setText(programInfo.optString("channel", currentPlayback.optString("title")) + "\n" +
            programInfo.optString("title", currentPlayback.optString("title")) + "\n" +
            programInfo.optString("time") + "\n\n" +
            programInfo.optString("description", "No program information available."));
        Theme7.surface(this, programInfoOverlay, programInfoText);
    }

    void showChannelChangeInfo135(String channelName, String logoUrl) {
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
        // Each call takes a new token; the hide runnable, the fade end action and the logo
        // callback all compare against it, so work started for an earlier channel change does
        // nothing once a newer one has begun.
        final int token = ++zapChannelToken135;
        // Stops a running fade so it cannot keep driving alpha toward 0 after it is reset to 1
        // below.
        zapChannelOverlay.animate().cancel();
        zapChannelOverlay.setAlpha(1f);
        zapChannelOverlay.setVisibility(View.VISIBLE);
        zapChannelName.setText(channelName == null ? "" : channelName);
        NowPlaying117.show(this);
        zapChannelLogo.setImageDrawable(null);
        zapChannelLogo.setVisibility(View.GONE);
        if (hideZapChannel135 != null) controlsHandler.removeCallbacks(hideZapChannel135);
        // Only the most recent channel change may fade out and hide the overlay.
        hideZapChannel135 = () -> {
            if (token != zapChannelToken135) return;
            LinearLayout overlay = zapChannelOverlay;
            if (overlay == null) return;
            NowPlaying117.fade(this);
            overlay.animate().alpha(0f).setDuration(220L).withEndAction(() -> {
                // The fade runs asynchronously, so the token is checked again here: a channel
                // change during the 220 ms fade must leave its freshly shown overlay visible.
                if (token != zapChannelToken135) return;
                LinearLayout endOverlay = zapChannelOverlay;
                if (endOverlay == null) return;
                NowPlaying117.hide(this);
                endOverlay.setVisibility(View.GONE);
            }).start();
        };
        // The overlay stays fully visible for 1900 ms and then fades over 220 ms.
        controlsHandler.postDelayed(hideZapChannel135, 1900L);
        // Only http and https URLs are fetched, and nothing is submitted once the executor is shut
        // down, since execute would then reject the task.
        if (logoUrl == null || !(logoUrl.startsWith("https://") || logoUrl.startsWith("http://")) || io.isShutdown()) return;
        // Load the channel logo off the UI thread, capped at 256 KB and downsampled to about 256 px.
        io.execute(() -> {
            try {
                byte[] bytes;
                try (Net.Response response = Net.open(logoUrl, null, 0, new URL(logoUrl), 2500);
                     ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                    if (response.status != 200) return;
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = response.stream.read(buffer)) != -1) {
                        stream.write(buffer, 0, read);
                        // Gives up as soon as more than 262144 bytes (256 KB) have arrived, so an
                        // oversized response is never fully buffered.
                        if (stream.size() > 262144) return;
                    }
                    bytes = stream.toByteArray();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Reads only the image bounds first; undecodable images and any side over 8192 px
                // are rejected before pixel memory is allocated.
                if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 8192 || options.outHeight > 8192) return;
                options.inSampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 256) options.inSampleSize *= 2;
                options.inJustDecodeBounds = false;
                Bitmap logo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (logo == null) return;
                runOnUiThread(() -> {
                    // Runs on the UI thread, where a newer channel change or an already hidden
                    // overlay makes this logo stale.
                    if (token != zapChannelToken135) return;
                    LinearLayout overlay = zapChannelOverlay;
                    if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
                        zapChannelLogo.setImageBitmap(logo);
                        zapChannelLogo.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception ignored) {}
        });
    }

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
            // On touch devices the panel is at most a third of the screen height, so it does not
            // cover the whole picture.
            int overlayHeight = touchControls ? Math.min(dp(250), getResources().getDisplayMetrics().heightPixels / 3) : dp(250);
            playerFrame.addView(programInfoOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, overlayHeight, Gravity.TOP));
        }
        programInfoVisible = true;
        updateProgramInformation();
        programInfoOverlay.setVisibility(View.VISIBLE);
        // Stops the controls auto-hide timer, so the controls stay up while program information is
        // open.
        controlsHandler.removeCallbacks(hidePlaybackControls);
        try { event("programInfoRequest", new JSONObject()); } catch (Exception ignored) {}
    }

    void hideProgramInformation() {
        programInfoVisible = false;
        if (programInfoOverlay != null) programInfoOverlay.setVisibility(View.GONE);
    }

    void displayControls(boolean interactive) {
        if (player == null || !fullscreen) return;
        ensureControls();
        configureInput();
        updateControlIcons();
        Format audio = null;
        // If several audio tracks report selected, the last one found across the groups is shown.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) audio = group.getTrackFormat(i);
            }
        }
        audioInfo.setText(currentPlayback.optString("title", "") + " · " + audioDescription(audio));
        // Opacity is clamped to 40..100. At 50, the glass style gets alpha max(210, 120) = 210;
        // otherwise alpha is 50 * 255 / 100 = 127.
        int opacity = Math.max(40, Math.min(100, streamSettings.optInt("opacity", 100)));
        playbackActions.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0, Color.argb("glass".equals(streamSettings.optString("appearanceStyle")) && !streamSettings.optBoolean("disableGlassEffects") ? Math.max(210, opacity * 240 / 100) : opacity * 255 / 100, 8, 13, 22) }));
        controlsInteractive = interactive;
        playbackActions.setVisibility(View.VISIBLE);
        controlLabel.setText(interactive ? "Play / pause" : "Hold OK or press Menu for controls");
        if (interactive) playButton.requestFocus();
        else playerView.requestFocus();
        // Removing any pending tick before running one keeps a single loop going instead of
        // stacking a new one per call.
        controlsHandler.removeCallbacks(updateProgress);
        updateProgress.run();
        resetControlsTimer();
    }

    void cancelRemotePress() {
        controlsHandler.removeCallbacks(revealRemoteControls);
        remotePress.cancel();
    }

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
        // Each step moves 30 s; seekTarget receives the current position and the duration to
        // compute the target.
        player.seekTo(RemotePlaybackInput.seekTarget(player.getCurrentPosition(), player.getDuration(), direction * 30000L));
        if (fullscreen) {
            if (controlsInteractive) refreshProgress();
            else displayControls(false);
        }
    }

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
     * Takes over Menu and Play/Pause only when at least one of their short or hold actions is
     * remapped. The down event only records the key, and the action runs on the matching up, once
     * the hold length is known.
     */
    private boolean handleRemappedKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return false;
        String prefix = keyCode == KeyEvent.KEYCODE_MENU ? "remoteMenu" : "remotePlay";
        String shortAction = remoteSettings.optString(prefix + "Short", "default");
        String holdAction = remoteSettings.optString(prefix + "Hold", "default");
        if ("default".equals(shortAction) && "default".equals(holdAction)) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) remapKey = keyCode;
            return true;
        }
        // An up without a down recorded here, for example from a press that began elsewhere, is
        // consumed without acting.
        if (event.getAction() != KeyEvent.ACTION_UP || remapKey != keyCode) return true;
        remapKey = 0;
        if (event.isCanceled()) return true;
        // A press counts as held when it lasted at least the system long-press timeout.
        boolean held = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
        String action = held ? holdAction : shortAction;
        // "default" falls back to the built-in behavior: Menu toggles the controls and Play/Pause
        // toggles playback.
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

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Repeated Back events from a held key are swallowed, so holding Back never backs out more
        // than once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() > 0) return true;
        // While the theater dialog is showing, it receives every key.
        if (theaterDialog != null && theaterDialog.isShowing()) return theaterDialog.dispatchKeyEvent(event);
        if (fullscreen && playerView != null && !trackDialog) {
            boolean select = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
            boolean controlsVisible = controlsInteractive && playbackActions != null && playbackActions.getVisibility() == View.VISIBLE;
            boolean horizontal = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            boolean mediaKey = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
                keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
            if (recentKey128(event)) return true;
            // While program information is open, all keys are consumed. Back hides it and returns
            // to the controls; dismissKey makes the later Back up event be swallowed too.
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
                    if ("live".equals(streamKind)) showRecentChannels128();
                    else showProgramInformation();
                }
                return true;
            }
            // Up events are consumed here when their down event was already handled, so they do
            // not reach the views.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (select && remotePress.active()) {
                    if (event.isCanceled()) cancelRemotePress();
                    else {
                        controlsHandler.removeCallbacks(revealRemoteControls);
                        // Only the up event of the select press that began it reaches release; the
                        // reveal timer is removed first, so it cannot show the controls as well.
                        if (remotePress.release() == 1) {
                            if (!"live".equals(streamKind)) toggleRemotePlayback();
                            showControls();
                        }
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_MENU || mediaKey || keyCode == KeyEvent.KEYCODE_BACK && dismissKey) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && dismissKey) dismissKey = false;
                    return true;
                }
                // With the controls hidden, arrow keys act on their down events, so their up
                // events are dropped.
                if (!controlsVisible && (horizontal || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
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
                // Repeats of a held select key are ignored while the press is being tracked.
                if (select && remotePress.active()) return true;
                if (select && !controlsVisible) {
                    // A fresh select press starts tracking and schedules the reveal after 550 ms;
                    // the reveal shows the controls only when remotePress.showMenu() agrees.
                    if (event.getRepeatCount() == 0 && remotePress.begin()) controlsHandler.postDelayed(revealRemoteControls, 550L);
                    return true;
                }
                // Left and right seek while the controls are hidden, and also in VR control mode.
                if ((!controlsVisible || vrControls) && horizontal) {
                    long now = SystemClock.elapsedRealtime();
                    // A held arrow seeks at most once every 250 ms, while a new press always
                    // seeks.
                    if (event.getRepeatCount() == 0 || now - lastSeekKey >= 250L) {
                        lastSeekKey = now;
                        remoteSeek(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                    }
                    return true;
                }
                if (!controlsVisible && "live".equals(streamKind) && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    long now = SystemClock.elapsedRealtime();
                    // Holding up or down steps channels at most every 250 ms; up sends a delta of
                    // -1 and down +1.
                    if (event.getRepeatCount() == 0 || now - lastChannelKey > 250) {
                        lastChannelKey = now;
                        try { event("channelStep", new JSONObject().put("delta", keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1).put("source", "dpad")); } catch (Exception ignored) {}
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !controlsVisible && !"live".equals(streamKind)) {
                    showControls();
                    return true;
                }
                // Back hides visible controls and sets dismissKey, so its up event is swallowed
                // and cannot also trigger back navigation.
                if (keyCode == KeyEvent.KEYCODE_BACK && playbackActions != null && playbackActions.getVisibility() == View.VISIBLE) {
                    dismissKey = true;
                    hidePlaybackControls.run();
                    playerView.requestFocus();
                    return true;
                }
                if (controlsVisible) resetControlsTimer();
            }
        }
        // While the theater is active, Back acts only on an uncanceled up event, and every other
        // key goes straight to the root view.
        if (theater != null && theater.active()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) onBackPressed();
                return true;
            }
            return root.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }
}
