package tv.veldedor;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

public class MainActivity extends Activity {
    WebView web; ExoPlayer player; FrameLayout playerFrame;
    private Multiview multiview;
    boolean resumePending = false, scrubbing = false, fullscreen = false, vrControls = false, foreground = false, trackDialog = false, programInfoVisible = false, liveReconnectPending132 = false;
    int vrStickDirection = 0, fileRequest = 0;
    long lastVrSeek = 0, liveReconnectToken132 = 0, liveReconnectGeneration132 = 0;
    String liveRecoveryReason132 = "";
    JSONObject streamSettings = new JSONObject();
    JSONObject currentPlayback = new JSONObject();
    String channelId = "", streamKind = "", playerConfig = "";
    String chooserId, chooserMethod; JSONObject backupPayload;
    AlertDialog backupTransferDialog; BackupTransfer backupTransfer;
    ExecutorService io = Executors.newFixedThreadPool(3);
    ExecutorService localIo = Executors.newSingleThreadExecutor();
    private int remapKey = 0;
    int searchKeyboardGeneration = 0;
    final PlaybackRecoveryPolicy playbackRecovery126 = new PlaybackRecoveryPolicy();
    long playbackGeneration126 = 0;
    PlaybackProfile streamProfile126 = PlaybackProfile.choose(false, false, 512, 0L);
    Runnable liveReconnectTimeout132;
    final Handler controlsHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (vrControls && fullscreen && player != null && !trackDialog && !programInfoVisible
                && event.getAction() == MotionEvent.ACTION_MOVE
                && (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            // Prefer the hat axis, then the left stick, then the right stick.
            float axis = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            if (Math.abs(axis) < 0.25f) axis = event.getAxisValue(MotionEvent.AXIS_X);
            // If both the hat and the left stick are inside the 0.25 dead zone, the right stick's
            // Z axis decides.
            int direction = VrSeekInput.direction(Math.abs(axis) < 0.25f ? event.getAxisValue(MotionEvent.AXIS_Z) : axis);
            // Releasing the stick resets the direction, so the next push seeks at once.
            if (direction == 0) { vrStickDirection = 0; return true; }
            long now = SystemClock.elapsedRealtime();
            // Repeat seeks while the stick is held, at most every 300 ms.
            if (direction != vrStickDirection || now - lastVrSeek >= 300) {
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
        // Losing focus drops any held remote press and key remapping.
        if (!hasFocus) { cancelRemotePress(); remapKey = 0; }
    }

    boolean monitoredPlayback126() { return "live".equals(streamKind) || isOnDemand(); }
    PlaybackProfile playbackProfile126() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        if (am != null) { am.getMemoryInfo(memory); }
        // Without an ActivityManager this assumes 256 MB, and totalMem stays 0.
        return PlaybackProfile.choose(isTelevision(), am != null && am.isLowRamDevice(),
                am == null ? 256 : am.getMemoryClass(), memory.totalMem);
    }
    boolean canRecover132() {
        // Recovery runs only for foreground live or on-demand playback that wants to play, is not
        // suppressed, and is not resuming, scrubbing or in multiview.
        return player != null && foreground && monitoredPlayback126() && player.getPlayWhenReady()
                && player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE
                && !resumePending && !scrubbing && multiview == null;
    }
    /** Rendered output buffer count of the live stream, or -1 when it can't be measured. */
    long liveOutput132() {
        // Hidden or non-live playback reports -1 rather than a count.
        if (player == null || !"live".equals(streamKind) || playerFrame == null
                || playerFrame.getVisibility() != View.VISIBLE) { return -1; }
        try {
            boolean seen = false;
            long total = 0;
            if (player.getVideoFormat() != null) {
                DecoderCounters counters = player.getVideoDecoderCounters();
                // ensureUpdated is called before reading, so the count is current.
                if (counters != null) { counters.ensureUpdated(); total += counters.renderedOutputBufferCount; seen = true; }
            }
            if (player.getAudioFormat() != null) {
                DecoderCounters counters = player.getAudioDecoderCounters();
                if (counters != null) { counters.ensureUpdated(); total += counters.renderedOutputBufferCount; seen = true; }
            }
            // -1 means "not measurable", which keeps it apart from a real count of 0. The total is
            // video plus audio rendered buffers.
            return seen ? total : -1;
        } catch (Exception ignored) { return -1; }
    }
    void cancelLiveReconnect132() {
        // Bumping the token invalidates any completion already in flight, even if its callback can
        // no longer be removed.
        liveReconnectPending132 = false; liveReconnectToken132++;
        if (liveReconnectTimeout132 != null) controlsHandler.removeCallbacks(liveReconnectTimeout132);
        liveReconnectTimeout132 = null;
    }

    void recordRecoveryFailure132() {
        getSharedPreferences("health", MODE_PRIVATE).edit()
                .putString("lastFailure", "Playback recovery could not restart")
                .putLong("at", System.currentTimeMillis()).apply();
    }

    boolean completeLiveReconnect132(long token, JSONObject source) {
        // Only the latest scheduled reconnect may complete. A stale token, or one already
        // cancelled, returns false without touching any state.
        if (!liveReconnectPending132 || token != liveReconnectToken132) return false;
        // Decide before cancelling: the cancel below clears the pending state either way. A
        // changed playback generation means a different stream started after this reconnect was
        // scheduled, so it must not restart.
        boolean due = playbackGeneration126 == liveReconnectGeneration132
                && canRecover132() && "live".equals(streamKind);
        cancelLiveReconnect132();
        if (!due) return false;
        try {
            JSONObject request = PlaybackRestart.request(currentPlayback, 0, false);
            // A non-empty source URL replaces the stream, and missing headers become an empty
            // object.
            if (source != null && !source.optString("url").isEmpty()) {
                request.put("url", source.getString("url"));
                request.put("headers", source.optJSONObject("headers") == null
                        ? new JSONObject() : source.getJSONObject("headers"));
            }
            restartPlayback132(request, liveRecoveryReason132);
            return true;
        } catch (Exception ignored) { recordRecoveryFailure132(); return false; }
    }

    void restartPlayback132(JSONObject request, String reason) throws Exception {
        // Round-tripping through a string gives the request its own copy of the settings.
        request.put("settings", new JSONObject(streamSettings.toString()));
        // Read before startPlayer, so the log and the event report the count as it stood when this
        // restart began.
        int attempts = playbackRecovery126.attempts;
        playerConfig = ""; startPlayer(request);
        getSharedPreferences("health", MODE_PRIVATE).edit()
                .putString("lastFailure", "Playback recovery " + attempts + ": " + reason)
                .putLong("at", System.currentTimeMillis())
                .putInt("playbackBufferMiB", streamProfile126.targetBytes >= 0
                        ? streamProfile126.targetBytes / (1024 * 1024) : 0).apply();
        event("playbackRecovery126", new JSONObject().put("attempt", attempts)
                .put("kind", isOnDemand() ? "vod" : "live").put("reason", reason));
    }

    /**
     * Index 0 is "Off" for subtitles or "Automatic" otherwise, so choice n maps to groups/tracks
     * entry n - 1. Unsupported tracks are left out. An unnamed first track is labelled "Track 1"
     * because the list already holds one entry. If several tracks are selected, the last one is
     * preselected.
     */
    void tracks(int type) { if (player == null) return; List<String> labels = new ArrayList<>(); List<Tracks.Group> groups = new ArrayList<>(); List<Integer> tracks = new ArrayList<>(); labels.add(type == C.TRACK_TYPE_TEXT ? "Off" : "Automatic"); int selected = 0; for (Tracks.Group group : player.getCurrentTracks().getGroups()) { if (group.getType() != type) continue; for (int i = 0; i < group.length; i++) { if (!group.isTrackSupported(i)) continue; Format f = group.getTrackFormat(i); labels.add((f.label == null ? "Track " + labels.size() : f.label) + (f.language == null ? "" : " · " + f.language) + (type == C.TRACK_TYPE_AUDIO ? " · " + audioDescription(f) : "")); groups.add(group); tracks.add(i); if (group.isTrackSelected(i)) selected = labels.size() - 1; } }
    // Choosing 0 disables subtitles, but for other types it re-enables the type with no override.
    // The stored language (empty for 0) is keyed per channel and type, and textOff is read back
    // from the applied parameters.
    trackDialog = true; controlsHandler.removeCallbacks(hidePlaybackControls); AlertDialog d = new TheaterDialogBuilder(this).setTitle(type == C.TRACK_TYPE_TEXT ? "Subtitles" : "Audio tracks").setSingleChoiceItems(labels.toArray(new String[0]), selected, (dialog, choice) -> { TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type); String preferred = ""; if (choice == 0) b.setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT); else { b.setTrackTypeDisabled(type, false).addOverride(new TrackSelectionOverride(groups.get(choice - 1).getMediaTrackGroup(), tracks.get(choice - 1))); Format selectedFormat = groups.get(choice - 1).getTrackFormat(tracks.get(choice - 1)); preferred = selectedFormat.language == null ? "" : selectedFormat.language; } player.setTrackSelectionParameters(b.build()); getSharedPreferences("tracks", MODE_PRIVATE).edit().putString(channelId + ":" + type, preferred).putBoolean(channelId + ":textOff", player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)).apply(); dialog.dismiss(); }).setNegativeButton("Close", null).create(); d.setOnDismissListener(dialog -> { trackDialog = false; showControls(); }); d.show(); }
    void searchKeyboard(boolean visible) {
        // The generation is bumped before the early returns, so a hide request, or one that fails,
        // still stops an earlier delayed show from running.
        int token = ++searchKeyboardGeneration;
        if (web == null) return;
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager == null) return;
        if (!visible) { manager.hideSoftInputFromWindow(web.getWindowToken(), 0); return; }
        WebView target = web;
        // The focused input or textarea is focused again so the keyboard attaches to it.
        String focus = "(function(){var e=document.activeElement;if(e&&e.matches('input,textarea'))e.focus();return true;})()";
        target.evaluateJavascript(focus, null);
        // Show the keyboard only if no newer request arrived and the WebView is unchanged.
        target.postDelayed(() -> {
            if (web == target && token == searchKeyboardGeneration) {
                manager.restartInput(target);
                // The 120 ms delay gives the script time to refocus first.
                manager.showSoftInput(target, InputMethodManager.SHOW_FORCED);
            }
        }, 120);
    }
    void recordFolderChoices(String requestId) {
        // Only one folder chooser may be open, tracked by chooserId.
        if (chooserId != null) { reply(requestId, false, "Another folder dialog is already open."); return; }
        chooserId = requestId; List<File> folders = new ArrayList<>(); List<String> labels = new ArrayList<>();
        File internal = new File(getFilesDir(), "recordings"); folders.add(internal); labels.add("Internal app storage");
        // Null entries are storage volumes that are currently unavailable.
        for (File external : getExternalFilesDirs(Environment.DIRECTORY_MOVIES)) { if (external == null) continue; folders.add(external); labels.add((Environment.isExternalStorageRemovable(external) ? "USB drive / SD card" : "Device shared storage") + " — Prometheus recordings"); }
        labels.add("Other folder / network provider…"); final boolean[] selected = new boolean[] {false};
        AlertDialog dialog = new TheaterDialogBuilder(this).setTitle("Recording folder").setItems(labels.toArray(new String[0]), (d, index) -> {
            // The flag stops the dismiss listener from also replying. chooserId is cleared first
            // so choose does not refuse the system picker.
            selected[0] = true; chooserId = null;
            // The last entry sits at index folders.size(). The system flag sends choose to the
            // tree picker instead of this dialog.
            if (index == folders.size()) { try { choose(requestId, "recordFolder", new JSONObject().put("system", true)); } catch (Exception e) { reply(requestId, false, Net.message(e)); } return; }
            File folder = folders.get(index);
            // Verify the folder is writable before saving it as the recording path.
            io.execute(() -> { try { if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Drive is unavailable or read-only."); File probe = File.createTempFile("write-check", ".tmp", folder); try (FileOutputStream out = new FileOutputStream(probe)) { out.write(0); } finally { probe.delete(); } getSharedPreferences("recording", MODE_PRIVATE).edit().putString("path", folder.getAbsolutePath()).remove("tree").remove("smbDestination").apply(); reply(requestId, true, new JSONObject().put("message", "Recording folder: " + folder.getAbsolutePath())); } catch (Exception e) { reply(requestId, false, Net.message(e)); } });
        }).setNegativeButton("Cancel", null).create();
        // Cancelling counts as success with a null value.
        dialog.setOnDismissListener(d -> { if (!selected[0]) { chooserId = null; reply(requestId, true, null); } });
        dialog.show();
    }
    void backupChoices(String requestId, String method, JSONObject request) {
        boolean backup = method.equals("backup"); String[] labels = backup
                ? new String[] {"Save .sqt file to Downloads", "Transfer .sqt file with browser", "Choose another location…"}
                : new String[] {"Browse backup files", "Transfer from a browser", "System file picker…"};
        final boolean[] selected = new boolean[] {false};
        AlertDialog dialog = new TheaterDialogBuilder(this).setTitle(backup ? "Export Prometheus backup" : "Restore Prometheus backup")
                .setItems(labels, (d, which) -> { selected[0] = true;
                    // Entries are 0 local, 1 browser transfer, 2 system picker.
                    if (!backup && which == 0) { new BackupBrowser(this, localIo, value -> reply(requestId, true, value)).roots(); return; }
                    if (backup && which == 0) { saveBackupDownloads(requestId, request); return; }
                    if (which == 1) { backupTransfer(requestId, method, request); return; }
                    // The system flag keeps choose from showing this dialog again.
                    try { request.put("system", true); choose(requestId, method, request); }
                    catch (Exception e) { reply(requestId, false, Net.message(e)); }
                }).setNegativeButton("Cancel", null).create();
        dialog.setOnDismissListener(d -> { if (!selected[0]) reply(requestId, true, null); });
        dialog.show();
    }
    void saveBackupDownloads(String requestId, JSONObject request) { io.execute(() -> {
            // Below API 29, or on any failure, the backup goes through the browser transfer on the
            // UI thread instead.
            try { byte[] bytes = BackupFile.bytes(request.getJSONObject("data")); if (Build.VERSION.SDK_INT < 29) { runOnUiThread(() -> backupTransfer(requestId, "backup", request)); return; } String name = BackupFile.name(); Uri uri = BackupDownloads.save(getContentResolver(), name, bytes);
                reply(requestId, true, new JSONObject().put("message", "Saved " + name + " to Downloads / Prometheus").put("uri", uri.toString())); }
            catch (Exception e) { runOnUiThread(() -> backupTransfer(requestId, "backup", request)); }
        }); }
    void backupTransfer(String requestId, String method, JSONObject request) {
        // Only one transfer may be open at a time.
        if (backupTransfer != null) { reply(requestId, false, "A backup transfer is already open."); return; }
        // `done` makes sure exactly one reply is sent: from the transfer result, or from the
        // dialog dismissal if no result arrived.
        try { AtomicBoolean done = new AtomicBoolean();
            // Restore passes null bytes. A finished backup replies TRUE, while a restore replies
            // with the transfer's result.
            backupTransfer = new BackupTransfer(method.equals("backup") ? BackupFile.bytes(request.getJSONObject("data")) : null,
                result -> runOnUiThread(() -> { if (done.compareAndSet(false, true)) { reply(requestId, true, method.equals("backup") ? Boolean.TRUE : result); if (backupTransferDialog != null) backupTransferDialog.dismiss(); } }));
            String addresses = backupTransfer.addresses(); TextView body = new TextView(this);
            body.setText("On a phone or computer connected to the same home network, open:\n\n" + addresses + "\n\n"
                    + (method.equals("backup") ? "Download the .sqt file and keep it somewhere safe." : "Choose your backup file and press Restore on TV.")
                    + "\n\nKeep this screen open during transfer. This private link expires in 10 minutes. Backups may contain service passwords.");
            body.setTextIsSelectable(true); body.setTextSize(17); body.setPadding(dp(24), dp(20), dp(24), dp(20));
            backupTransferDialog = new TheaterDialogBuilder(this).setTitle("Prometheus backup transfer").setView(body).setNegativeButton("Cancel", null).create();
            // Dismissal always closes and clears the transfer, which lets a new one be opened.
            backupTransferDialog.setOnDismissListener(dialog -> { if (backupTransfer != null) backupTransfer.close(); backupTransfer = null; backupTransferDialog = null; if (done.compareAndSet(false, true)) reply(requestId, true, null); }); backupTransferDialog.show();
        } catch (Exception e) { if (backupTransfer != null) backupTransfer.close(); backupTransfer = null; reply(requestId, false, Net.message(e)); }
    }
    void choose(String requestId, String method, JSONObject request) {
        // The trial guard runs before any dialog or picker.
        try { TrialPolicy.guard(this, method, request);
        // Backup, restore and folder requests show the in-app choices unless the system picker was
        // asked for.
        if ((method.equals("backup") || method.equals("restore")) && !request.optBoolean("system")) { backupChoices(requestId, method, request); return; }
        if (method.equals("recordFolder") && !request.optBoolean("system")) { recordFolderChoices(requestId); return; }
        if (chooserId != null) { reply(requestId, false, "Another file dialog is already open."); return; }
        chooserId = requestId; chooserMethod = method; final Intent intent;
        // Request codes: 301 create backup, 302 restore, 305 restore with localText12, 304 channel
        // video, 303 folder tree for any other method.
        if (method.equals("backup")) { backupPayload = request.optJSONObject("data"); intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, BackupFile.name()); fileRequest = 301; }
        else if (method.equals("restore")) { intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE); fileRequest = request.optBoolean("localText12") ? 305 : 302; }
        else if (method.equals("pickChannelVideo")) { intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); fileRequest = 304; }
        else { intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION); fileRequest = 303; }
        // Without a picker, localText12 reports an error, while backup and restore fall back to
        // the browser transfer. Every path clears chooserId.
        try { startActivityForResult(intent, fileRequest); } catch (Exception e) { if (request.optBoolean("localText12")) { chooserId = null; reply(requestId, false, "This TV has no document picker. Install a compatible document picker to choose a local playlist or guide."); return; } chooserId = null; if (method.equals("backup") || method.equals("restore")) backupTransfer(requestId, method, request);
            else reply(requestId, false, "This TV has no system folder picker. Use Internal app storage or an available external drive."); } } catch (Throwable thrown) { throw rethrow$(thrown); } }
}
