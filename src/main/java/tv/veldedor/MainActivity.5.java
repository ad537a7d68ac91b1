package tv.veldedor;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    ExoPlayer player;
    TextView controlLabel;
    ImageButton playButton, recordButton;
    boolean programInfoVisible = false;
    LinearLayout playbackActions;
    SeekBar playbackProgress;
    TextView positionLabel, durationLabel;
    RecentChannels128 recentRow128;

    boolean scrubbing = false, vrControls = false, touchControls = false;
    boolean swipeCandidate129 = false;
    float swipeX129, swipeY129;
    long swipeAt129;
    int recentRequest128 = 0;
    boolean recentVisible128 = false;
    String activeResumeKey = "";
    boolean resumeActive = false, resumePending = false;
    long lastResumeSaved = -1;
    JSONObject currentPlayback = new JSONObject();
    String channelId = "";
    String streamKind = "";
    boolean trackDialog = false;
    java.util.concurrent.ExecutorService io = Executors.newFixedThreadPool(3);
    boolean fullscreen = false;
    long lastKnownPosition126 = 0L;
    JSONObject streamSettings = new JSONObject();
    final Handler controlsHandler = new Handler(Looper.getMainLooper());
    boolean dismissKey = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Eligibility is decided once at ACTION_DOWN and kept for the whole gesture. It needs
            // fullscreen live playback with touch controls and the swipeChannels setting, and no
            // recent row, program info or visible playback controls.
            swipeCandidate129 = fullscreen && touchControls && "live".equals(streamKind)
                    && streamSettings.optBoolean("swipeChannels")
                    && !recentVisible128
                    && !programInfoVisible
                    && (playbackActions == null || playbackActions.getVisibility() != View.VISIBLE);
            swipeX129 = event.getX();
            swipeY129 = event.getY();
            swipeAt129 = event.getEventTime();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A non-candidate gesture always yields 0. Otherwise the delta is judged from the drag
            // distance, the elapsed time and a dp(90) threshold.
            int direction = swipeCandidate129 ? TouchChannelGesture129.delta(
                    event.getX() - swipeX129,
                    event.getY() - swipeY129,
                    event.getEventTime() - swipeAt129,
                    dp(90)) : 0;
            // Cleared on every UP so a later UP without a DOWN cannot reuse a stale start point.
            swipeCandidate129 = false;
            if (direction != 0) {
                // Cancel the gesture for the views below before switching channels.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                try { event("channelStep", new JSONObject().put("delta", direction).put("source", "button")); }
                catch (Exception ignored) {}
                // Returning true consumes the UP, so views below get only the cancel and never a
                // click.
                return true;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            swipeCandidate129 = false;
        }
        // While the controls show, a touch pauses auto-hide and lifting the finger restarts the
        // timer.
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
     * Removing first keeps at most one pending save. Nothing is posted unless resume tracking is
     * active.
     */
    void scheduleVodSave() {
        controlsHandler.removeCallbacks(saveVodProgress);
        if (resumeActive) controlsHandler.postDelayed(saveVodProgress, 10_000);
    }

    private android.content.SharedPreferences vodResumePrefs() {
        return getSharedPreferences("vod-resume", MODE_PRIVATE);
    }

    void eraseResumePoint() {
        VodHistory.remove(vodResumePrefs(), activeResumeKey);
        // Setting 0 makes a later position of 0 count as unchanged, so rememberVodPosition does
        // not erase the same point again.
        lastResumeSaved = 0;
    }

    void rememberVodPosition() {
        // Saving is skipped while the resume dialog is open: playback sits at the start then, and
        // saving that position would erase the stored resume point before the viewer picks an
        // option.
        if (!resumeActive || resumePending || player == null || activeResumeKey.isEmpty() || !VodResumePolicy.eligible(streamKind)) return;
        long duration = player.getDuration();
        long position = VodResumePolicy.position(player.getCurrentPosition(), duration, player.getPlaybackState() == Player.STATE_ENDED);
        if (position == lastResumeSaved) return;
        lastResumeSaved = position;
        if (position == 0) {
            eraseResumePoint();
            return;
        }
        try {
            VodHistory.save(vodResumePrefs(), activeResumeKey, position, duration, currentPlayback.optJSONObject("vodDetails"));
        } catch (org.json.JSONException error) {
            Log.w("SquatchPlayer", "Could not update viewing history", error);
        }
    }

    void beginVodPlayback(long position) {
        if (player == null) return;
        lastKnownPosition126 = Math.max(0L, position);
        resumePending = false;
        // resumeActive is set only here, so periodic saves begin only once playback really starts.
        resumeActive = VodResumePolicy.eligible(streamKind);
        player.seekTo(Math.max(0, position));
        player.play();
        scheduleVodSave();
    }

    void startVodPlayback(JSONObject playbackMetadata) throws Exception {
        resumeActive = false;
        resumePending = false;
        // -1 never matches a real position, so the first save for a new item is never skipped as
        // unchanged.
        lastResumeSaved = -1;
        activeResumeKey = VodResumePolicy.eligible(streamKind)
                ? VodResumePolicy.key(playbackMetadata.optString("resumeIdentity", channelId))
                : "";
        // Ineligible streams or an empty key play at once with no resume tracking, since
        // resumeActive stays false.
        if (activeResumeKey.isEmpty()) {
            player.play();
            return;
        }
        // A recovery position always wins over stored positions and never shows the dialog.
        if (playbackMetadata.has("recoveryPositionMs126")) {
            beginVodPlayback(Math.max(0L, playbackMetadata.optLong("recoveryPositionMs126")));
            return;
        }
        android.content.SharedPreferences positions = getSharedPreferences("vod-resume", MODE_PRIVATE);
        long saved = VodResumePolicy.position(
                positions.getLong(activeResumeKey, 0),
                positions.getLong(activeResumeKey + "-duration", -1),
                false);
        JSONObject traktResume = playbackMetadata.optJSONObject("traktIdentity");
        // Missing or malformed local details count as updated 0, so any remote entry with a
        // positive "updated" time wins.
        String localState = positions.getString(activeResumeKey + "-details", null);
        long localUpdated = 0;
        if (localState != null) {
            try { localUpdated = new JSONObject(localState).optLong("updated"); }
            catch (org.json.JSONException ignored) {}
        }
        // A newer remote position wins over the local one.
        long stored = traktResume != null && traktResume.optLong("updated") > localUpdated
                ? traktResume.optLong("position") : 0;
        // A remote position replaces the local one only when it is positive.
        if (stored > 0) saved = stored;
        // Playback resumes without asking when nothing is saved, when this is the continue item,
        // or when resuming from the remote service is requested.
        if (saved == 0 || activeResumeKey.equals(playbackMetadata.optString("continueKey")) || playbackMetadata.optBoolean("resumeFromTrakt")) {
            beginVodPlayback(saved);
            return;
        }
        // resumePending blocks saves until a choice is made. trackDialog keeps the controls from
        // auto-hiding meanwhile.
        resumePending = true;
        trackDialog = true;
        controlsHandler.removeCallbacks(hidePlaybackControls);
        String resumeTitle = playbackMetadata.optString("title", "Resume playback");
        // saved is reassigned above, so the lambda needs this effectively final copy.
        long resumePosition = saved;
        AlertDialog dialog = new TheaterDialogBuilder(this)
                .setTitle(resumeTitle)
                .setMessage("Resume from " + VodResumePolicy.time(saved) + "?")
                .setPositiveButton("Resume", (item, which) -> beginVodPlayback(resumePosition))
                .setNeutralButton("Start over", (item, which) -> {
                    // The stored point is erased first, so it cannot outlive a restart from 0 if
                    // no later save happens.
                    eraseResumePoint();
                    beginVodPlayback(0);
                })
                .setNegativeButton("Cancel", (item, which) -> stopFromPlayer())
                .create();
        dialog.setOnCancelListener(item -> stopFromPlayer());
        // The dismiss listener runs after any button and after cancel, so the flags are always
        // cleared here.
        dialog.setOnDismissListener(item -> {
            trackDialog = false;
            resumePending = false;
            resetControlsTimer();
        });
        dialog.show();
    }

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
                        chans = new JSONArray();
                        for (int p = 0; p < manifest.optInt("parts"); p++) {
                            JSONObject part = CatalogStore.read(this, "library-" + service + "-live-" + manifest.optString("generation") + "-" + p);
                            JSONArray values = part == null ? null : part.optJSONArray("items");
                            if (values != null) for (int v = 0; v < values.length(); v++) chans.put(values.get(v));
                        }
                    }
                    // optJSONArray returns null when the cached catalog has no "items".
                    if (chans == null) continue;
                    for (int j = 0; j < chans.length(); j++) {
                        JSONObject chan = chans.getJSONObject(j);
                        names.put(chan.optString("id"), chan.optString("name"));
                    }
                }
                List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
                // At most 10 entries, in "recent" order, leaving out the current channel,
                // duplicates and ids with no name in any catalog.
                if (recent != null) for (int i = 0; i < recent.length() && ids.size() < 10; i++) {
                    String id = recent.optString(i);
                    if (!id.equals(channelId) && names.containsKey(id) && !ids.contains(id)) {
                        ids.add(id);
                        labels.add(names.get(id));
                    }
                }
                runOnUiThread(() -> {
                    // The activity may be destroyed before the background read finishes.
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
                runOnUiThread(() -> {
                    trackDialog = false;
                    resetControlsTimer();
                    android.widget.Toast.makeText(this, "Could not read previous channels", android.widget.Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    void updateControlIcons() {
        // After the executor is shut down, nothing more is queued.
        if (isDestroyed() || io.isShutdown() || player == null || playButton == null) return;
        playButton.setImageDrawable(new PlaybackIcon(player.getPlayWhenReady() ? "pause" : "play"));
        playButton.setContentDescription(player.getPlayWhenReady() ? "Pause" : "Play");
        if (playButton.hasFocus()) controlLabel.setText(playButton.getContentDescription());
        // The channel is captured so a result for a channel left in the meantime is dropped.
        String expectedChannel = channelId;
        io.execute(() -> {
            try {
                JSONArray records = RecordService.list(this);
                boolean active = false;
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    // A recording counts only if a record for this channel is also in
                    // RecordService.active.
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

    void recordFromPlayer() {
        if (isDestroyed() || io.isShutdown()) return;
        if (!"live".equals(streamKind)) {
            android.widget.Toast.makeText(this, "Recording is available for live channels", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject channel;
        // The string round trip gives a separate copy, so putting "minutes" on the worker thread
        // never touches the shared currentPlayback object.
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
                    // If several records match, the last one wins.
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
                        // Indexes match choices one to one.
                        int[] minutes = {30, 60, 120, 180};
                        dialog.setItems(choices, (ignored, which) -> io.execute(() -> {
                            try {
                                channel.put("minutes", minutes[which]);
                                operation("recordStart", channel);
                                runOnUiThread(() -> {
                                    android.widget.Toast.makeText(this, "Recording started", android.widget.Toast.LENGTH_SHORT).show();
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
                    android.widget.Toast.makeText(this, Net.message(error), android.widget.Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * The recent row keeps the controls open indefinitely. Program info leaves any pending timer
     * alone. Otherwise the controls hide after 6 s, or 10 s with VR controls, and only in
     * fullscreen with no dialog or scrubbing.
     */
    void resetControlsTimer() {
        if (recentVisible128) {
            controlsHandler.removeCallbacks(hidePlaybackControls);
            return;
        }
        if (programInfoVisible) return;
        controlsHandler.removeCallbacks(hidePlaybackControls);
        if (!trackDialog && !scrubbing && fullscreen) controlsHandler.postDelayed(hidePlaybackControls, vrControls ? 10_000 : 6_000);
    }

    String audioDescription(Format audio) {
        if (audio == null) return "Audio information unavailable";
        // Unknown counts such as Format.NO_VALUE (-1) give "Audio". For example, 6 channels and
        // language "de" give "5.1 surround · German" under an English default locale.
        String layout = audio.channelCount == 1 ? "Mono" : audio.channelCount == 2 ? "Stereo"
                : audio.channelCount == 6 ? "5.1 surround" : audio.channelCount == 8 ? "7.1 surround"
                : audio.channelCount > 0 ? audio.channelCount + " channels" : "Audio";
        String language = audio.language == null || audio.language.isEmpty() ? "" :
                " · " + new Locale(audio.language).getDisplayLanguage(Locale.getDefault());
        return layout + language;
    }

    void addPlaybackProgress() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(8), dp(8), 0);
        positionLabel = new TextView(this);
        positionLabel.setTextColor(Color.WHITE);
        positionLabel.setTextSize(13);
        row.addView(positionLabel);
        playbackProgress = new SeekBar(this);
        // With a 10_000-step bar, an increment of 100 moves 1% of the bar per key press.
        playbackProgress.setMax(10_000);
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
                // Only user changes seek, so setProgress in refreshProgress never triggers a seek.
                if (!fromUser || player == null || !player.isCurrentMediaItemSeekable()) return;
                long position = PlaybackProgressPolicy.position(progress, player.getDuration());
                player.seekTo(position);
                positionLabel.setText(PlaybackProgressPolicy.time(position));
                resetControlsTimer();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                scrubbing = true; controlsHandler.removeCallbacks(hidePlaybackControls);
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { scrubbing = false; refreshProgress(); resetControlsTimer(); }
        });
    }

    void refreshProgress() {
        if (player == null || playbackProgress == null) return;
        long total = player.getDuration(), position = player.getCurrentPosition();
        // Seeking requires a positive known duration. Live streams without one show "LIVE".
        boolean known = total > 0, seekable = known && player.isCurrentMediaItemSeekable();
        playbackProgress.setEnabled(seekable);
        playbackProgress.setAlpha(seekable ? 1.0f : 0.45f);
        // While scrubbing, the thumb and label are left as the user set them.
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

    void showRecentChannels128() {
        if (!fullscreen || !"live".equals(streamKind) || playbackActions == null) return;
        hideProgramInformation();
        // The row is created once and reused afterwards.
        if (recentRow128 == null) {
            recentRow128 = new RecentChannels128(this, id -> {
                hideRecentChannels128();
                hidePlaybackControls.run();
                try { event("recentChannel", new JSONObject().put("id", id)); }
                catch (Exception ignored) {}
            });
            recentRow128.closeAction = () -> { hideRecentChannels128(); showControls(); };
            playbackActions.addView(recentRow128);
        }
        recentVisible128 = true;
        recentRow128.setVisibility(View.VISIBLE);
        recentRow128.loading();
        controlsHandler.removeCallbacks(hidePlaybackControls);
        // Each request gets a new number. hideRecentChannels128 bumps it too, so replies to older
        // requests can be told apart.
        try { event("recentChannelsRequest128", new JSONObject().put("request", ++recentRequest128)); }
        catch (Exception ignored) {}
    }

    void hideRecentChannels128() {
        recentVisible128 = false;
        // Invalidates any pending recent-channels request.
        ++recentRequest128;
        if (recentRow128 != null) {
            recentRow128.setVisibility(View.GONE);
            recentRow128.cancelImages();
        }
    }

    boolean recentKey128(KeyEvent event) {
        if (!recentVisible128) return false;
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Acts only on ACTION_DOWN, but the matching UP is still consumed so it never reaches
            // other views.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                recentRow128.move(key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
            // Repeats are ignored so a held key picks only once.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                recentRow128.pick();
            return true;
        }
        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_DPAD_UP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // dismissKey records whether BACK, not UP, closed the row.
                dismissKey = key == KeyEvent.KEYCODE_BACK; hideRecentChannels128(); showControls();
            }
            return true;
        }
        // DOWN is swallowed while the row is open. All other keys pass through.
        return key == KeyEvent.KEYCODE_DPAD_DOWN;
    }

}
