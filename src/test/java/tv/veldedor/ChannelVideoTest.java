/*
 * Exercises pickChannelVideo: the activity starts an ACTION_OPEN_DOCUMENT picker for a result, the
 * test feeds back a content URI, and the page receives that URI as the "pick" reply. The second
 * test opens voice search first, to show that the picker's result is matched to the pick request
 * and not to the earlier one.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ChannelVideoTest extends AppTestBase {
  @Test public void thePickedVideoReachesThePage() throws Exception {
    activity.new Bridge().call("pick", "pickChannelVideo", "{}");
    // The returned boolean is not checked; a picker that never starts shows up as the null
    // assertion below.
    page.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5_000);
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertNotNull(picker);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    Uri video = Uri.parse("content://media.example/video/7");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(video));
    page.until(() -> page.reply("pick") != null, 5_000);
    assertEquals(video.toString(), page.reply("pick").getString("value"));
  }

  @Test public void aPickWhileVoiceSearchIsOpenReachesThePage() throws Exception {
    activity.new Bridge().call("voice", "voiceSearch", "{}");
    page.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5_000);
    // Consuming the voice intent leaves the picker as the next activity started for a result.
    assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    activity.new Bridge().call("pick", "pickChannelVideo", "{}");
    page.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5_000);
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    Uri video = Uri.parse("content://media.example/video/8");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(video));
    page.until(() -> page.reply("pick") != null, 5_000);
    assertEquals(video.toString(), page.reply("pick").getString("value"));
    // The voice request was never answered, so its reply stays null.
    assertNull(page.reply("voice"));
  }
}
