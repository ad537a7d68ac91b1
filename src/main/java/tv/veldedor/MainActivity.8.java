package tv.veldedor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MainActivity extends Activity {
    WebView web;
    volatile JSONObject pendingBackup;
    ExoPlayer player;
    TheaterHost theater;
    private Multiview multiview;
    FrameLayout playerFrame;
    LinearLayout playbackActions;
    boolean programInfoVisible = false;
    boolean exitDialogOpen = false;
    JSONObject backupPayload;
    BackupTransfer backupTransfer;
    String voiceRequestId;
    private boolean activationScreen;
    private boolean switchingMode;
    boolean resumePending = false;
    JSONObject currentPlayback = new JSONObject();
    String channelId = "", streamKind = "";
    ExecutorService io = Executors.newFixedThreadPool(3);
    ExecutorService localIo = Executors.newSingleThreadExecutor();
    String chooserId;
    boolean fullscreen = false;
    boolean foreground = false;
    private JSONObject remoteSettings = new JSONObject();
    BroadcastReceiver wakeReceiver;
    TraktDeviceDialog traktSignIn;
    boolean liveReconnectPending132 = false;
    long liveReconnectToken132 = 0, liveReconnectGeneration132 = 0;
    String liveRecoveryReason132 = "";
    Runnable liveReconnectTimeout132;
    RecentChannels128 recentRow128;
    long playbackGeneration126 = 0, lastKnownPosition126 = 0;
    final Handler controlsHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms only while fullscreen, a player exists and the playback actions
     * are visible. Once any of these fails it stops without being removed. Callers remove it
     * before running it so only one chain is ever queued.
     */
    final Runnable updateProgress = () -> {
        if (fullscreen && player != null && playbackActions != null && playbackActions.getVisibility() == View.VISIBLE) {
            refreshProgress();
            controlsHandler.postDelayed(this.updateProgress, 500);
        }
    };
    /**
     * Only one live reconnect may be pending at a time. A live stream asks the page to reconnect.
     * Any other stream restarts in place. Every exception is recorded as a failure and never
     * thrown.
     */
    void recoverPlayback126(String reason) {
        try {
            if (!canRecover132() || liveReconnectPending132) return;
            liveRecoveryReason132 = reason;
            if ("live".equals(streamKind)) {
                liveReconnectPending132 = true;
                // The generation is saved so the completion can tell whether playback changed
                // while the request was pending.
                liveReconnectGeneration132 = playbackGeneration126;
                // Each request gets a new token, so a timeout or reply from an earlier request can
                // be matched and ignored.
                long token = ++liveReconnectToken132;
                liveReconnectTimeout132 = () -> completeLiveReconnect132(token, null);
                // If nothing completes the request within 8000 ms, it completes with the same
                // token and a null result.
                controlsHandler.postDelayed(liveReconnectTimeout132, 8000);
                event("liveReconnectRequest132", new JSONObject().put("token", token).put("id", channelId));
            } else {
                // The restart position comes from the player's current position or the last known
                // one, and it depends on whether the player reports an error.
                long position = PlaybackRestart.position(player.getCurrentPosition(), lastKnownPosition126, player.getPlayerError() != null);
                restartPlayback132(PlaybackRestart.request(currentPlayback, position, true), reason);
            }
        } catch (Exception e) {
            recordRecoveryFailure132();
        }
    }

    private void startVoiceSearch(String id) {
        if (voiceRequestId != null) { reply(id, false, "Voice search is already open."); return; }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a movie or series title")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // The id is stored before launching so a second request is refused while one is open. It
        // is cleared again if the recognizer cannot be started.
        voiceRequestId = id;
        try { startActivityForResult(intent, 304); }
        catch (ActivityNotFoundException | SecurityException error) {
            voiceRequestId = null;
            reply(id, false, "Voice search is unavailable on this device. You can still type a title.");
        }
    }

    private void saveRecordingTree(Uri tree) throws Exception {
        int flags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // A persistable grant keeps access to the folder after the app restarts.
        getContentResolver().takePersistableUriPermission(tree, flags);
        // The tree URI alone cannot be a parent for createDocument. This builds the document URI
        // of the selected root.
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        // Write and delete a probe file to prove the folder is writable
        Uri probe = DocumentsContract.createDocument(getContentResolver(), parent, "application/octet-stream", "Prometheus-storage-test.tmp");
        if (probe == null) throw new IOException("The selected folder did not allow a test file.");
        try (OutputStream output = getContentResolver().openOutputStream(probe, "w")) { if (output == null) throw new IOException("The selected folder is unavailable."); output.write(0); }
        finally { DocumentsContract.deleteDocument(getContentResolver(), probe); }
        // commit() is synchronous, so failure can be reported here. Removing "path" and
        // "smbDestination" leaves the tree as the only saved destination.
        if (!getSharedPreferences("recording", MODE_PRIVATE).edit().putString("tree", tree.toString()).remove("path").remove("smbDestination").commit()) throw new IOException("Could not save the recording folder.");
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // The voice result uses code 304 and is handled here, before the chooser codes. The id is
        // cleared before replying so the result is delivered at most once.
        if (code == 304) {
            String id = voiceRequestId; voiceRequestId = null;
            if (id != null) {
                ArrayList<String> speech = result == RESULT_OK && data != null ?
                        data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
                reply(id, true, speech == null || speech.isEmpty() ? null : speech.get(0));
            }
            return;
        }
        // Codes 301 to 305 belong to the document chooser. chooserId is used once and cleared, so
        // a repeated result is ignored.
        if (code < 301 || code > 305 || chooserId == null) return;
        String id = chooserId; chooserId = null;
        // A cancelled or empty pick is a success with a null value, not an error.
        if (result != RESULT_OK || data == null || data.getData() == null) { reply(id, true, null); return; }
        Uri uri = data.getData();
        // Stream and file work runs on the io pool, never on the UI thread.
        io.execute(() -> {
            if (code == 305) {
                Update12.deliver(this, uri, id);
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
                    getContentResolver().takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    reply(id, true, uri.toString());
                } else {
                    saveRecordingTree(uri);
                    reply(id, true, new JSONObject().put("message", "Recording folder updated."));
                }
            } catch (Exception error) { reply(id, false, Net.message(error)); }
        });
    }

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
                // On a live stream, the "fullscreenBack" setting decides whether Back stops
                // playback or only leaves fullscreen.
                if ("stop".equals(remoteSettings.optString("fullscreenBack"))) stopFromPlayer();
                else setFullscreen(false);
            } else VodExit4.show(this);
            return;
        }
        // The page handles Back first. "true" means it consumed the key. exitDialogOpen stops a
        // second exit dialog from stacking.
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
        // While activation is showing, the intent is kept unchanged so it can be handled later.
        if (activationScreen) { setIntent(intent); return; }
        // Replace the VIEW action so a later onStart does not handle the same intent again
        setIntent(new Intent(intent).setAction(Intent.ACTION_MAIN));
        receiveBackupIntent(intent);
        Startup117.newIntent(this, intent);
    }
    void receiveBackupIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
        Uri uri = intent.getData();
        // Only content: and file: URIs are opened as backups.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return;
        // The file is read on the single local worker. The dialog is shown on the UI thread.
        localIo.execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                JSONObject backup = BackupFile.read(input);
                runOnUiThread(() -> new TheaterDialogBuilder(this)
                        .setTitle("Restore Prometheus backup?")
                        .setMessage("Replace this installation's service configuration with the selected backup?")
                        .setPositiveButton("Restore", (dialog, button) -> {
                            // The backup is only stored here. The page is told it is available and
                            // decides when to apply it.
                            pendingBackup = backup;
                            try { event("backupAvailable", new JSONObject()); } catch (Exception ignored) {}
                        })
                        .setNegativeButton("Cancel", null).show());
            } catch (Exception error) {
                runOnUiThread(() -> Toast.makeText(this, "Cannot read this Prometheus backup. Check file access permission.", Toast.LENGTH_LONG).show());
            }
        });
    }
    @Override protected void onStart() {
        super.onStart();
        if (activationScreen) return;
        Startup117.ensure(this);
        // A VIEW intent that launched the activity is handled here once and then rewritten to
        // MAIN, like in onNewIntent.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Intent intent = getIntent();
            setIntent(new Intent(intent).setAction(Intent.ACTION_MAIN));
            receiveBackupIntent(intent);
        }
        foreground = true;
        // Removing before posting keeps at most one monitorLive callback queued.
        controlsHandler.removeCallbacks(monitorLive);
        controlsHandler.postDelayed(monitorLive, 5000);
        if (web != null) web.onResume();
        // While resumePending is set, returning to the foreground does not restart playback.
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
    @Override protected void onStop() {
        cancelLiveReconnect132();
        hideRecentChannels128();
        if (traktSignIn != null) {
            traktSignIn.close();
        }
        foreground = false;
        controlsHandler.removeCallbacks(monitorLive);
        // The theater keeps running while switchingMode is set.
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
    @Override protected void onDestroy() {
        VodExit4.dismiss(this);
        cancelLiveReconnect132();
        hideRecentChannels128();
        if (recentRow128 != null) recentRow128.destroy();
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
        // shutdownNow interrupts in-flight io work. localIo uses shutdown, so queued local work
        // may still finish.
        io.shutdownNow();
        localIo.shutdown();
        // The field is nulled after release so later checks see no player.
        if (player != null) { player.release(); player = null; }
        if (web != null) {
            // The bridge is removed before destroy so the page can no longer reach this activity.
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

    final class Bridge {
        @JavascriptInterface
        public void call(final String id, final String method, final String payload) {
            try {
                final JSONObject request = new JSONObject(payload);
                // "viewing12" is passed to Update12 on the calling thread, before the switch.
                if ("viewing12".equals(method)) {
                    Update12.call(MainActivity.this, id, request);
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
                    case "startupSettings":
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
                        // Choosers start activities, so they run on the UI thread. Their results
                        // arrive in onActivityResult.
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
