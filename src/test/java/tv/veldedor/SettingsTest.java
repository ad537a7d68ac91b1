/*
 * Exercises the activity's settings-related bridge commands. Each test sends a request and checks
 * preferences, dialogs, started intents or the page's reply. Text entry and voice go through
 * activity.new Bridge().call with a callback name. The test then waits for the dialog or started
 * activity, answers it and reads page.reply under that name.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Dialog colours, the parental PIN, text entry, permissions, viewing appointments and the edition's refusals. */
public class SettingsTest extends AppTestBase {
  @Test public void dialogColoursAreKeptWhenTheyParse() {
    // Only values that parse as colours are stored: panel is written and text is left out.
    ok("themePalette7", json("panel", "#202830", "text", "not a colour"));
    assertEquals("#202830", activity.getSharedPreferences("theme7", 0).getString("panel", null));
    assertFalse(activity.getSharedPreferences("theme7", 0).contains("text"));
  }

  @Test public void theParentalPinVerifiesOnlyItself() {
    // The stored form of the PIN is returned here and passed back with each check.
    JSONObject stored = (JSONObject) ok("createParentalPin", json("pin", "4321"));
    assertEquals(true, ok("verifyParentalPin", json("pin", "4321", "stored", stored)));
    assertEquals(false, ok("verifyParentalPin", json("pin", "1234", "stored", stored)));
  }

  @Test public void textComesFromTheRemoteEditorVoiceAndClipboard() throws Exception {
    // Opens an edit dialog under the callback name edit, with a starting value.
    activity.new Bridge().call("edit", "editField", json("label", "Search", "value", "night").toString());
    assertTrue(page.until(() -> ShadowDialog.getLatestDialog() != null && !views(dialogView(), EditText.class).isEmpty(), 5_000));
    views(dialogView(), EditText.class).get(0).setText("night harbor");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(page.until(() -> page.reply("edit") != null, 5_000));
    // The edited text comes back nested as value.value in the reply.
    assertEquals("night harbor", page.reply("edit").getJSONObject("value").getString("value"));
    // The first dialog is kept so the wait below can tell the new dialog from it.
    android.app.Dialog search = ShadowDialog.getLatestDialog();
    activity.new Bridge().call("secret", "editField", json("label", "Password", "type", "password").toString());
    assertTrue(page.until(() -> ShadowDialog.getLatestDialog() != search && !views(dialogView(), EditText.class).isEmpty(), 5_000));
    // A field of type password masks its text.
    assertTrue(views(dialogView(), EditText.class).get(0).getTransformationMethod() instanceof PasswordTransformationMethod);
    ShadowDialog.getLatestDialog().dismiss();

    assertEquals(true, ok("searchKeyboard", json("visible", true)));

    activity.new Bridge().call("voice", "voiceSearch", "{}");
    assertTrue(page.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5_000));
    ShadowActivity.IntentForResult recognizer = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
    // Answers the recognizer with one result, which becomes the value the page receives.
    shadowOf(activity).receiveResult(recognizer.intent, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("coastline"))));
    assertTrue(page.until(() -> page.reply("voice") != null, 5_000));
    assertEquals("coastline", page.reply("voice").getString("value"));

    // The clipboard starts with no text, so the check is false until a clip is set.
    assertEquals(false, ok("clipboardHasText", json()));
    activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("url", "http://127.0.0.1/pl.m3u"));
    assertEquals(true, ok("clipboardHasText", json()));
    assertEquals("http://127.0.0.1/pl.m3u", ok("clipboardRead", json()));
    // labClipboard works in the other direction, putting page text onto the clipboard.
    ok("labClipboard", json("text", "report"));
    assertEquals("report", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void permissionCallsOpenTheSystemSettings() {
    ok("overlayPermission", json());
    // Each permission command opens its matching system settings screen.
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    ok("alarmPermission", json());
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test public void aViewingAppointmentTicksAndItsBannerCancels() {
    org.robolectric.shadows.ShadowViewRootImpl root = org.robolectric.shadow.api.Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
    // The window is given focus before the appointment is armed.
    root.callWindowFocusChanged(true);
    ok("viewing12", json("op", "arm", "enabled", true));
    // Arming makes the activity run the tick script on the page.
    assertTrue(page.until(() -> page.page.scripts.contains("window.runViewingTick12&&window.runViewingTick12()"), 5_000));
    ok("viewing12", json("op", "banner", "text", "Coastline starts in 5 minutes", "cancelKey", "appt-1"));
    // Finds the banner among all TextViews by the start of its text.
    TextView banner = views(activity.getWindow().getDecorView(), TextView.class).stream()
        .filter(v -> v.getText().toString().startsWith("Coastline starts")).findFirst().get();
    banner.performClick();
    // Clicking the banner passes its cancel key, as a quoted string, to the page's cancel
    // function.
    assertTrue(page.page.scripts.contains("window.cancelViewingAppointment12&&window.cancelViewingAppointment12(\"appt-1\")"));
    // An unknown op gets this fixed refusal message.
    assertEquals("Viewing appointment could not be updated.", refused("viewing12", json("op", "other")));
  }

  @Test public void theaterAndDebridAreRefusedByThisEdition() {
    // This edition refuses the theater and debrid commands, each with its own message.
    assertTrue(refused("enterTheater", json()).contains("Theater Mode is available on supported Meta Quest headsets"));
    assertTrue(refused("theaterSettings", json()).contains("still opening"));
    assertEquals("Unavailable in this IPTV edition", refused("debridAccounts", json()));
    assertTrue(refused("openAnyDebrid", json()).startsWith("Unavailable in this"));
  }
}
