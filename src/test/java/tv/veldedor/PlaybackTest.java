/*
 * Drives playback through the page's bridge commands and the activity's input handlers under
 * Robolectric, then checks the player, its views and the events sent back to the page. Each test
 * plays a stream from a local server path. It then issues commands such as preview, fullscreen and
 * stop, sends remote keys, touch or joystick motion, or clicks in the control strip dialogs. It
 * reads the outcome from the player, view visibility or the latest page event. The helpers shorten
 * common steps: live builds a live-channel request, failed waits out a player error, and status
 * reads the playback status.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class PlaybackTest extends AppTestBase {
  /**
   * Builds the request for a live channel titled after its id, with an empty logo. The result is
   * passed either to play or to the "play" command.
   */
  JSONObject live(String url, String id) { return json("url", url, "kind", "live", "channelId", id, "title", "Channel " + id, "logo", ""); }

  /** Waits for the player's error, then lets the one-second retry run. */
  void failed() {
    // Waits up to 10,000 ms for the player to exist and report an error. Both callers give URLs
    // that nothing serves, so the error is expected.
    assertTrue(page.until(() -> activity.player != null && activity.player.getPlayerError() != null, 10_000));
    // Advancing the looper clock instead of sleeping lets delayed main-thread work run at once and
    // the same way every run.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
  }

  /**
   * The reply's playing and playerState fields are what the tests read. They expect playerState 0
   * after stop and wait for 3 once a stream plays again.
   */
  JSONObject status() { return (JSONObject) ok("playbackStatus129", json()); }

  @Test public void aLiveChannelPlaysInThePreviewAndFullscreenPausesAndStops() throws Exception {
    play(live(serve("/one.ts", "video/mp2t", ts(50)), "one"));
    // The whole status is the assertion message, so a failure shows the full reply.
    assertTrue(status().toString(), status().getBoolean("playing"));
    ok("preview", json("visible", true, "x", 10, "y", 10, "width", 320, "height", 180));
    // A visible preview with a rectangle shows the player frame.
    assertEquals(View.VISIBLE, activity.playerFrame.getVisibility());
    ok("overlay", json("visible", true));
    // Showing the overlay afterwards hides the frame again.
    assertEquals(View.GONE, activity.playerFrame.getVisibility());
    ok("fullscreen", json());
    // Entering and leaving fullscreen are both reported to the page as a fullscreen event carrying
    // visible.
    assertTrue(page.event("fullscreen").getBoolean("visible"));
    ok("pauseToggle", json());
    assertFalse(status().getBoolean("playing"));
    ok("leaveFullscreen", json());
    assertFalse(page.event("fullscreen").getBoolean("visible"));
    ok("stop", json());
    assertEquals(0, status().getInt("playerState"));
  }

  @Test public void aStreamThatFailsIsReported() throws Exception {
    // A context is registered, but nothing answers /missing.ts, so the stream request below fails.
    serve("/other", "text/plain", "");
    // InetSocketAddress.toString starts with a slash when there is no host name, so replacing the
    // slash turns it into an http URL with address and port.
    ok("play", live(server.getAddress().toString().replace("/", "http://") + "/missing.ts", "gone"));
    assertTrue(page.until(() -> page.event("playbackError") != null, 10_000));
    // Only the message prefix is checked, leaving the text in the brackets free.
    assertTrue(page.event("playbackError").getString("message").startsWith("Playback failed ("));
  }

  @Test public void remoteKeysStepChannelsShowControlsAndSeek() throws Exception {
    play(live(serve("/one.ts", "video/mp2t", ts(50)), "one"));
    ok("fullscreen", json());
    // In fullscreen, Up steps to the previous channel, reported as delta -1.
    press(KeyEvent.KEYCODE_DPAD_UP);
    assertEquals(-1, page.event("channelStep").getInt("delta"));
    // Menu opens the playback action strip, and Back closes it again.
    press(KeyEvent.KEYCODE_MENU);
    assertEquals(View.VISIBLE, activity.playbackActions.getVisibility());
    press(KeyEvent.KEYCODE_BACK);
    assertEquals(View.GONE, activity.playbackActions.getVisibility());

    // A movie replaces the live stream, so the same fullscreen keys are now checked as seeking.
    play(json("url", film("/film.m3u8", 600), "kind", "movie", "channelId", "f1", "title", "Film"));
    ok("fullscreen", json());
    long before = activity.player.getCurrentPosition();
    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    // Right seeks forward by at least 30,000 ms from the position read before the key press.
    assertTrue(activity.player.getCurrentPosition() >= before + 30_000);
    press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    // Play/pause clears playWhenReady instead of stopping the player.
    assertFalse(activity.player.getPlayWhenReady());
  }

  @Test public void aSwipeStepsTheChannel() throws Exception {
    // Swipes are switched on both in the input settings and in the play request's own settings.
    ok("inputSettings", json("touchControls", true, "swipeChannels", true));
    play(json("url", serve("/one.ts", "video/mp2t", ts(50)), "kind", "live", "channelId", "one", "title", "One",
        "settings", json("controlMode", "touch", "swipeChannels", true)));
    ok("fullscreen", json());
    long t = android.os.SystemClock.uptimeMillis();
    // A down at y=600 and an up at y=100, 100 ms later, form a 500-pixel upward swipe at x=500.
    activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 500, 600, 0));
    activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 500, 100, 0));
    // Runs the queued main-thread work so the channelStep event exists before it is read. Only its
    // presence is checked, not its delta.
    ShadowLooper.idleMainLooper();
    assertNotNull(page.event("channelStep"));
  }

  @Test public void theControlStripDialogsChangeAspectRatioAndAudioSync() throws Exception {
    play(live(serve("/one.ts", "video/mp2t", ts(50)), "one"));
    ok("fullscreen", json());
    press(KeyEvent.KEYCODE_MENU);
    // For this stream the stream info dialog reads Unavailable.
    control("Stream info");
    assertTrue(text(dialogView()).contains("Unavailable"));
    ShadowDialog.getLatestDialog().dismiss();
    control("Aspect ratio");
    AlertDialog aspect = (AlertDialog) ShadowDialog.getLatestDialog();
    // Clicks list position 1, which the page event reports as mode fill.
    aspect.getListView().performItemClick(null, 1, 1);
    assertEquals("fill", page.event("aspectRatioChanged").getString("mode"));
    control("Audio sync");
    // Finds the +50 ms button by its label among the dialog's buttons. A single click is expected
    // to give a delay of 50.
    for (android.widget.Button b : views(dialogView(), android.widget.Button.class)) if (b.getText().toString().equals("+50 ms")) b.performClick();
    assertEquals(50, page.event("audioDelayChanged").getInt("value"));
    ShadowDialog.getLatestDialog().dismiss();
    control("Audio tracks");
    // The audio track dialog offers an Automatic choice.
    assertTrue(text(dialogView()).contains("Automatic"));
  }

  @Test public void theRecentRowAndProgramInfoAnswerThePage() throws Exception {
    // Serves the app's own icon as a real image for the logo of the channel played later.
    String logo = serve("/logo.png", "image/png", java.nio.file.Files.readAllBytes(java.nio.file.Path.of("src/main/res/drawable/icon.png")));
    play(live(serve("/one.ts", "video/mp2t", ts(50)), "one"));
    ok("fullscreen", json());
    press(KeyEvent.KEYCODE_MENU);
    // Down from the open strip asks the page for recent channels. The request number from that
    // event must be echoed back in the answer.
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    int request = page.event("recentChannelsRequest128").getInt("request");
    // The one recent row sent back makes its program text appear somewhere in the activity's
    // views.
    ok("recentChannels128", json("request", request, "rows", new org.json.JSONArray().put(json("id", "two", "name", "Two", "logo", "", "service", "Home", "program", "Late Film"))));
    assertTrue(text(activity.getWindow().getDecorView()).contains("Late Film"));
    // Program information is sent before the dialog opens, and the dialog shows that title.
    ok("programInfo", json("channel", "Channel one", "title", "Evening News", "time", "20:00 – 21:00", "description", "Today's stories."));
    control("Program information");
    assertTrue(text(activity.getWindow().getDecorView()).contains("Evening News"));
    // A channel step shows the zap overlay with the new channel's name.
    ok("play", json("url", serve("/two.ts", "video/mp2t", ts(50)), "kind", "live", "channelId", "two", "title", "Two",
        "logo", logo, "channelStepChange", true));
    assertEquals(View.VISIBLE, activity.zapChannelOverlay.getVisibility());
    assertEquals("Two", activity.zapChannelName.getText().toString());
  }

  @Test public void aFailedLiveLinkIsRefreshedByThePage() throws Exception {
    // Nothing in the test serves this address, so the player fails on it.
    ok("play", live("http://127.0.0.1:9/dead.ts", "one"));
    failed();
    // After the failure, a live channel asks the page for a fresh link. The request carries the
    // channel id and a token.
    assertTrue(page.until(() -> page.event("liveReconnectRequest132") != null, 10_000));
    // Lets further delayed work run before the request is read.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    JSONObject request = page.event("liveReconnectRequest132");
    assertEquals("one", request.getString("id"));
    String fresh = serve("/fresh.ts", "video/mp2t", ts(50));
    // The answer must echo the request's token with the new URL. The command returns true, and
    // playback then reaches state 3.
    assertEquals(true, ok("liveReconnect132", json("token", request.getLong("token"), "stream", json("url", fresh))));
    assertTrue(page.until(() -> status().optInt("playerState") == 3, 10_000));
  }

  @Test public void aFailedFilmRestartsInPlace() throws Exception {
    String url = film("/film.m3u8", 600);
    // A one-element array lets the handler lambda count requests, because captured locals must be
    // effectively final.
    int[] asked = {0};
    // Replaces the playlist context that film registered, so the first fetch can fail.
    server.removeContext("/film.m3u8");
    server.createContext("/film.m3u8", exchange -> {
      // The first answer is empty, which the player cannot open.
      if (asked[0]++ == 0) { exchange.sendResponseHeaders(200, -1); exchange.close(); return; }
      // Every later request gets a one-segment playlist of 10 seconds, which the retry can open.
      byte[] body = "#EXTM3U\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    ok("play", json("url", url, "kind", "movie", "channelId", "f1", "title", "Film"));
    failed();
    assertTrue(page.until(() -> status().optInt("playerState") == 3, 10_000));
    // Exactly two playlist fetches happen: the empty answer and the single retry.
    assertEquals(2, asked[0]);
  }

  @Test public void theStripOpensAnotherPlayerAndPictureInPictureAndAVrStickSeeks() throws Exception {
    // Declares picture-in-picture support so the strip's choice can enter that mode.
    org.robolectric.Shadows.shadowOf(activity.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    String url = film("/film.m3u8", 600);
    play(json("url", url, "kind", "movie", "channelId", "f1", "title", "Film", "settings", json("vrControls", true)));
    ok("fullscreen", json());
    long before = activity.player.getCurrentPosition();
    android.view.MotionEvent.PointerProperties[] properties = {new android.view.MotionEvent.PointerProperties()};
    android.view.MotionEvent.PointerCoords[] coords = {new android.view.MotionEvent.PointerCoords()};
    // A joystick move with hat X at 1 is expected to seek forward at least 30,000 ms, like Right
    // did for the movie above.
    coords[0].setAxisValue(android.view.MotionEvent.AXIS_HAT_X, 1f);
    activity.dispatchGenericMotionEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, 0, 0,
        android.view.InputDevice.SOURCE_JOYSTICK, 0));
    assertTrue(activity.player.getCurrentPosition() >= before + 30_000);
    press(KeyEvent.KEYCODE_MENU);
    control("Open in another player");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The other-player choice starts a chooser whose EXTRA_INTENT is a VIEW intent for the film
    // URL.
    android.content.Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
    android.content.Intent other = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
    assertEquals(android.content.Intent.ACTION_VIEW, other.getAction());
    assertEquals(url, other.getDataString());
    press(KeyEvent.KEYCODE_MENU);
    control("Picture-in-picture");
    assertTrue(activity.isInPictureInPictureMode());
  }
}
