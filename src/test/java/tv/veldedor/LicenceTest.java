/*
 * Drives the licence flows against OutsideServices. A key entered on the activation screen is
 * rejected and access stays off. On a device already marked activated, the release flow is refused
 * and the activation is kept. typeAndConfirm fills the first text field of the latest dialog and
 * presses its positive button.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import java.nio.file.Path;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import tv.veldedor.outside.OutsideServices;

/** The licence servers' stand-ins always refuse. */
public class LicenceTest extends AppTestBase {
  @Before public void startOutside() throws Exception { OutsideServices.start(Path.of("src/test/resources/wikimedia")); }

  /**
   * Takes the newest dialog, so it must be called while the key prompt is the one showing.
   */
  static void typeAndConfirm(String key) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(key);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  @Test public void aKeyTypedOnTheActivationScreenIsRefused() throws Exception {
    ok("trialBuy", json());
    // Waits up to two seconds for trialBuy to raise the activation screen.
    page.until(() -> activity.activationScreen, 2_000);
    // Clicks every button labelled "Enter license key", which leads to the key prompt.
    for (Button button : views(activity.getWindow().getDecorView(), Button.class)) if (button.getText().toString().equals("Enter license key")) button.performClick();
    typeAndConfirm("ABCD-1234");
    assertTrue(page.until(() -> text(activity.getWindow().getDecorView()).contains("couldn\u2019t verify this key"), 10_000));
    assertFalse(GumroadActivation.hasAccess(activity));
  }

  @Test public void releasingThisDeviceIsNotAcceptedAndTheActivationStays() throws Exception {
    // Paid by the test itself: the activation a Gumroad key would have saved.
    activity.getSharedPreferences("gumroad_activation", 0).edit().putBoolean(activity.getString(R.string.gumroad_product_id), true).commit();
    // With the activation saved, trialBuy answers true and leads to a deactivation prompt.
    assertEquals(true, ok("trialBuy", json()));
    assertTrue(page.until(() -> text(dialogView()).contains("Deactivate this device?"), 5_000));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(page.until(() -> text(dialogView()).contains("Older versions did not retain the key"), 5_000));
    typeAndConfirm("ABCD-1234");
    assertTrue(page.until(() -> text(dialogView()).contains("Release this TV"), 5_000));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The refusal must leave the saved activation in place.
    assertTrue(page.until(() -> text(dialogView()).contains("That license key was not accepted"), 10_000));
    assertTrue(GumroadActivation.hasAccess(activity));
  }
}
