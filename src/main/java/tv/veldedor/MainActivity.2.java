package tv.veldedor;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    volatile JSONObject pendingBackup;
    ExoPlayer player;
    FrameLayout playerFrame;
    private FrameLayout.LayoutParams previewBounds;
    RecentChannels128 recentRow128;
    private boolean reduceMotion;
    private boolean switchingMode;
    TheaterHost theater;
    TraktDeviceDialog traktSignIn;
    int recentRequest128 = 0;
    boolean recentVisible128 = false, programInfoVisible = false, vrControls = false;
    boolean touchControls = false;
    boolean resumeActive = false, resumePending = false;
    JSONObject currentPlayback = new JSONObject();
    String streamKind = "";
    String playerConfig = "";
    boolean previewBlocked = false, fullscreen = false, foreground = false;
    private JSONObject remoteSettings = new JSONObject();
    boolean liveReconnectPending132 = false;
    long liveReconnectToken132 = 0L;
    String liveRecoveryReason132 = "";
    final PlaybackRecoveryPolicy playbackRecovery126 = new PlaybackRecoveryPolicy();

    JSONObject streamSettings = new JSONObject();
    final Handler controlsHandler = new Handler(Looper.getMainLooper());

    /**
     * trialStatus and trialBuy run before TrialPolicy.guard, so they stay reachable whatever the
     * guard decides; Startup117 and Theme7 are tried before the switch, and debrid actions are
     * refused before it.
     */
    Object operation(String action, JSONObject request) throws Exception {
        if ("trialStatus".equals(action)) return TrialPolicy.status(this);
        if ("trialBuy".equals(action)) return TrialPolicy.buy(this);
        TrialPolicy.guard(this, action, request);
        if (Startup117.handles(action)) return Startup117.handle(this, action, request);
        if (Theme7.handles(action)) return Theme7.handle(this, action, request);
        if (action.startsWith("debrid") || action.equals("openAnyDebrid"))
            throw new UnsupportedOperationException("Unavailable in this IPTV edition");
        switch (action) {
            case "editionInfo": return TrialPolicy.status(this);
            // Saved state in the Vault wins. Otherwise a legacy single service is migrated into
            // one profile: type Xtream becomes xtream, Stalker becomes stalker, and anything else,
            // empty included, becomes m3u. Returns null when neither exists.
            case "load": {
                JSONObject profiles = Vault.read(this, "state");
                if (profiles != null) return profiles;
                JSONObject legacy = Store.read(this).optJSONObject("service");
                if (legacy == null) return null;
                JSONObject profile = new JSONObject().put("id","migrated-service").put("name","My TV service")
                    .put("type", legacy.optString("type").equals("Xtream") ? "xtream" : (legacy.optString("type").equals("Stalker") ? "stalker" : "m3u"))
                    .put("url", legacy.optString("server")).put("username", legacy.optString("user"))
                    .put("password", legacy.optString("password")).put("mac", legacy.optString("mac")).put("epg", legacy.optString("epg"));
                return new JSONObject().put("services", new JSONArray().put(profile));
            }
            case "save": Vault.write(this, "state", request.getJSONObject("state")); return true;
            case "takePendingBackup": {
                // The backup is handed out once and then cleared, so a second call returns null.
                JSONObject value = pendingBackup; pendingBackup = null; return value;
            }
            case "cacheRead": {
                String cacheKey = request.getString("key");
                // Keys CatalogStore accepts live in the catalog store and all others in the Vault;
                // cacheWrite routes the same way, so both must keep using CatalogStore.accepts.
                return CatalogStore.accepts(cacheKey) ? CatalogStore.read(this, cacheKey) : Vault.read(this, cacheKey);
            }
            case "startupLive": return CatalogStore.startup(this, request);
            case "catalogParts": return CatalogStore.parts(this, request);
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
                // Only keys starting with library- can be deleted, and only through CatalogStore.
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
            case "guideProgramSearch129": return GuideStore.searchPrograms129(this, request);
            case "guideChannelSearch": return GuideStore.searchChannels(this, request);
            case "savedGuide": return GuideStore.saved(this, request.getString("key"));
            // The result is the sum of what both guide caches report as cleared.
            case "clearCache": return GuideCacheFiles.clear(getFilesDir()) + GuideStore.clear(this);
            // Pending Trakt work is retried before the connection state is reported.
            case "traktStatus": TraktSync.retryPending(this); return TraktSync.connected(this);
            case "traktSyncStatus": return TraktSync.status(this);
            case "traktPlayback": return TraktSync.playback(this, request);
            case "traktList": return TraktSync.list(this, request.optString("kind"), request.optBoolean("history"));
            case "traktDisconnect": TraktSync.disconnect(this); return true;
            case "traktContinue": return TraktSync.continueWatching(this, request.optString("kind"));
            case "vodHistory": return VodHistory.list(vodResumePrefs());
            case "removeVodHistory": VodHistory.remove(vodResumePrefs(), request.optString("key")); return true;
            case "recordings": {
                JSONArray rows = RecordService.list(this);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    // A row still marked recording with no entry in RecordService.active is
                    // reported as interrupted in the returned rows.
                    if ("recording".equals(row.optString("status")) && !RecordService.active.containsKey(row.optString("id")))
                        row.put("status", "interrupted");
                }
                return rows;
            }
            case "saveSmbFolder": return SmbRecordingStorage.save(this, request);
            case "recordStart": {
                // The id is written into the request before it is serialized into the service
                // intent, so the service and the caller share one id.
                String recordingId = UUID.randomUUID().toString();
                request.put("id", recordingId);
                // On API 33 and up the notification permission is requested on the UI thread, but
                // the recording service starts right away without waiting for the answer.
                if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                    runOnUiThread(() -> requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 201));
                startForegroundService(new Intent(this, RecordService.class).putExtra("args", request.toString()));
                return new JSONObject().put("id", recordingId);
            }
            case "recordStop": RecordService.stop(request.getString("id")); return true;
            case "recordDelete": RecordService.delete(this, request.getString("id")); return true;
            case "labExport": {
                String report = request.getString("text");
                // Reports over 100000 characters are refused; below API 29 the report must be
                // copied instead of saved to Downloads.
                if (report.length() > 100000) throw new IOException("Report too large.");
                if (Build.VERSION.SDK_INT < 29) throw new IOException("Use Copy report on this Android version.");
                // The current time in milliseconds keeps each export's file name distinct.
                String name = "Prometheus-Diagnostics-" + System.currentTimeMillis() + ".txt";
                BackupDownloads.save(getContentResolver(), name, report.getBytes(StandardCharsets.UTF_8));
                return new JSONObject().put("message", "Saved " + name + " to Downloads / Prometheus");
            }
            case "request": return Net.request(request);
            case "deviceInfo": return Performance153.enrich(this, new JSONObject()
                .put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL).put("androidRelease", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT).put("package", getPackageName())
                .put("webView", WebView.getCurrentWebViewPackage() == null ? "unknown" : WebView.getCurrentWebViewPackage().versionName)
                .put("theaterEdition", false).put("theater", immersiveMode()).put("theaterAvailable", theaterAvailable())
                .put("nativeTextEntry", TouchInputPolicy.nativeTextEntry(Build.MANUFACTURER, Build.MODEL))
                .put("television", isTelevision()).put("playbackConstrained", playbackProfile126().constrained)
                .put("playbackTargetBufferMiB", playbackProfile126().targetBytes < 0 ? 0 : playbackProfile126().targetBytes / 1048576)
                .put("automaticTouch", TouchInputPolicy.automatic(isTelevision(), getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))));
            case "health": return ExitDiagnostics.collect(this)
                .put("message", getSharedPreferences("health", MODE_PRIVATE).getString("lastFailure", ""))
                .put("at", getSharedPreferences("health", MODE_PRIVATE).getLong("at", 0));
            case "screenStage": ExitDiagnostics.stage(this, request); return true;
            case "castPhoto": return CastPhoto.fetch(this, request);
            case "verifyParentalPin": return ParentalPin.verify(request.optString("pin"), request.optJSONObject("stored"));
            case "createParentalPin": return ParentalPin.create(request.optString("pin"));
            default: throw new IOException("Unknown app operation.");
        }
    }

    Object playerCall(String action, JSONObject request) throws Exception {
        TrialPolicy.guard(this, action, request);
        switch (action) {
            case "play": startPlayer(request); if (request.optBoolean("fullscreen")) setFullscreen(true); return true;
            case "recordPlay": {
                JSONObject row = RecordService.find(this, request.getString("id"));
                startPlayer(new JSONObject().put("url", row.getString("uri")).put("title", row.optString("title"))
                    .put("kind", "recording").put("settings", request.optJSONObject("settings")));
                setFullscreen(true); return true;
            }
            case "preview": updatePreviewBounds(request); return true;
            case "stop":
                cancelLiveReconnect132(); cancelFullscreenTransition();
                // Save the VOD position before the player is released, so it is still read from
                // the live player; removing saveVodProgress afterwards keeps a queued save from
                // running once the player is gone.
                previewBounds = null; rememberVodPosition(); resumeActive = false; resumePending = false;
                controlsHandler.removeCallbacks(saveVodProgress);
                if (player != null) { player.release(); player = null; }
                playerFrame.setVisibility(View.GONE); if (fullscreen) setFullscreen(false); return true;
            case "liveReconnect132":
                return completeLiveReconnect132(request.optLong("token"), request.optJSONObject("stream"));
            case "cancelLiveReconnect132":
                // Only a cancel carrying the current token takes effect, so a late cancel from an
                // older reconnect cannot stop a newer one.
                if (request.optLong("token") == liveReconnectToken132) cancelLiveReconnect132();
                return true;
            case "overlay":
                previewBlocked = request.optBoolean("visible");
                // A visible overlay hides the preview only outside fullscreen; hiding the overlay
                // does not show the preview again.
                if (previewBlocked && !fullscreen) playerFrame.setVisibility(View.GONE); return true;
            // The preview clip is cleared first so the crop does not carry into fullscreen.
            case "fullscreen": playerFrame.setClipBounds(null); setFullscreen(true); return true;
            case "leaveFullscreen": setFullscreen(false); return true;
            case "recentChannels128":
                // Only apply rows answering the latest request while the live panel is still open.
                if (request.optInt("request") == recentRequest128 && recentVisible128 && fullscreen && "live".equals(streamKind))
                    recentRow128.setRows(request.optJSONArray("rows"));
                return true;
            case "pauseToggle":
                if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady()); return true;
            case "exitTheater":
                if (!immersiveMode()) throw new IllegalStateException("Theater Mode is already off.");
                returnToPlayer(); return true;
            case "enterTheater":
                enterTheater(); return true;
            case "theaterSettings":
                if (theater == null || !theater.active()) throw new IllegalStateException("The theater is still opening.");
                theater.settings(); return true;
            case "multiview": showMultiview(request.getJSONArray("streams")); return true;
            // Positions are clamped at zero, and bufferedMs is the buffered position minus the
            // current one, for example 45000 minus 30000 gives 15000.
            case "playbackStatus129": return new JSONObject().put("kind", streamKind)
                .put("playerState", player == null ? 0 : player.getPlaybackState())
                .put("playing", player != null && player.isPlaying()).put("positionMs", player == null ? 0L : Math.max(0L, player.getCurrentPosition()))
                .put("bufferedMs", player == null ? 0L : Math.max(0L, player.getBufferedPosition() - player.getCurrentPosition()))
                .put("liveOutputBuffers", liveOutput132())
                .put("liveLinkRefreshPending", liveReconnectPending132)
                .put("recoveryReason", liveRecoveryReason132)
                .put("recoveryAttempts", playbackRecovery126.attempts)
                .put("constrainedTv", playbackProfile126().constrained)
                .put("targetBufferMiB", playbackProfile126().targetBytes < 0 ? 0 : playbackProfile126().targetBytes / 1048576);
            case "programInfo":
                currentPlayback.put("programInfo", request);
                if (programInfoVisible) updateProgramInformation();
                return true;
            case "clipboardHasText": {
                ClipboardManager clip = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData data = clip == null ? null : clip.getPrimaryClip();
                // True only for a first clip item whose text is non-null and non-empty.
                return data != null && data.getItemCount() > 0 && data.getItemAt(0).getText() != null && data.getItemAt(0).getText().length() > 0;
            }
            case "clipboardRead": {
                ClipboardManager clip = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData data = clip == null ? null : clip.getPrimaryClip();
                if (data == null || data.getItemCount() == 0) return "";
                CharSequence text = data.getItemAt(0).getText();
                if (text == null) return "";
                // Text over 1048576 characters is refused rather than returned.
                if (text.length() > 1048576) throw new IllegalArgumentException("Clipboard text is too large. Copy the playlist URL instead.");
                return text.toString();
            }
            case "overlayPermission":
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
                return true;
            case "alarmPermission":
                if (Build.VERSION.SDK_INT >= 31) startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName())));
                return true;
            case "startupSettings":
                getSharedPreferences("startup", MODE_PRIVATE).edit()
                    .putBoolean("boot", request.optBoolean("bootStart")).putBoolean("wake", request.optBoolean("wakeStart")).apply();
                return true;
            case "traktConnect":
                // An open sign-in dialog is closed first, so only one is shown at a time.
                if (traktSignIn != null) traktSignIn.close();
                traktSignIn = new TraktDeviceDialog(this);
                traktSignIn.show();
                return true;
            case "inputSettings":
                remoteSettings = request; reduceMotion = request.optBoolean("reduceMotion");
                touchControls = request.optBoolean("touchControls", false);
                vrControls = request.optBoolean("vrControls", false);
                streamSettings.put("vrControls", vrControls);
                streamSettings.put("swipeChannels", request.optBoolean("swipeChannels"));
                streamSettings.put("appearanceStyle", request.optString("appearanceStyle", "classic"));
                streamSettings.put("disableGlassEffects", request.optBoolean("disableGlassEffects"));
                // playerConfig is refreshed only while a player exists.
                if (player != null) playerConfig = streamSettings.toString();
                configureInput(); return true;
            case "labClipboard":
                ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                    ClipData.newPlainText("Prometheus performance report", request.getString("text")));
                return true;
            case "openAnyDebrid": throw new IOException("Unavailable in this edition");
            // Unknown player actions return true without acting, whereas unknown app operations
            // throw.
            default: return true;
        }
    }

    private void enterTheater() {
        // Unsupported or already immersive devices get an error, while a switch in progress or a
        // background activity is ignored without one.
        if (!theaterAvailable() || immersiveMode()) throw new IllegalStateException("Theater Mode is available on supported Meta Quest headsets.");
        if (switchingMode || !foreground) return;
        // The position is saved before TheaterActivity starts and this task is removed, so
        // playback can resume there.
        rememberVodPosition();
        startActivity(new Intent(this, TheaterActivity.class).setAction(Intent.ACTION_MAIN)
            .addCategory("com.oculus.intent.category.VR").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        switchingMode = true;
        if (player != null) player.pause();
        finishAndRemoveTask();
    }
    /**
     * Does nothing unless in theater mode and not already switching; switchingMode then ignores
     * repeat calls until this activity finishes.
     */
    void returnToPlayer() {
        if (!immersiveMode() || switchingMode) return;
        rememberVodPosition();
        Intent panel = new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN)
            .addCategory("com.oculus.intent.category.2D").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The PendingIntent is one-shot and immutable, so the home screen can launch the panel
        // only once and cannot alter it.
        PendingIntent pending = PendingIntent.getActivity(this, 0, panel,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ask the headset home to relaunch the 2D panel; fall back to starting it directly.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("extra_launch_in_home_pending_intent", pending);
        // If no home activity accepts the request, the unused PendingIntent is cancelled before
        // the panel is started directly.
        try { startActivity(home); } catch (ActivityNotFoundException error) { pending.cancel(); startActivity(panel); }
        switchingMode = true;
        if (player != null) player.pause();
        if (theater != null) theater.stop();
        finishAndRemoveTask();
    }
    void requestTheaterExit() {
        // If the page cannot be told about the exit, leave the theater directly so the user is not
        // stuck.
        try { event("requestTheaterExit", new JSONObject()); } catch (Exception error) { returnToPlayer(); }
    }
}
