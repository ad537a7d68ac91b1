/*
 * Starts the activity as the launcher would and checks three things: the page it loads, the trial
 * end it stores, and the exit prompt on Back.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import tv.veldedor.keystore.AndroidKeyStoreProvider;

public class StartTest extends AppTestBase {
  @Test public void theLauncherOpensThePageAndStartsTheTrial() {
    // The keystore provider is installed before the activity is built.
    AndroidKeyStoreProvider.install();
    MainActivity launched = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("file:///android_asset/index.html", shadowOf(launched.web).getLastLoadedUrl());
    // The stored trial end lies after the current time.
    assertTrue(launched.getSharedPreferences("trial", 0).getLong("end", 0) > System.currentTimeMillis());
    assertTrue(launched.web instanceof WebView);
  }

  @Test public void backOnTheFirstScreenAsksBeforeLeaving() {
    page.page.pageClosesOnBack = true;
    activity.onBackPressed();
    // The condition never holds, so this only gives the activity 100 ms to open a dialog.
    page.until(() -> false, 100);
    // When the page handles Back itself, no exit dialog opens.
    assertFalse(activity.exitDialogOpen);
    page.page.pageClosesOnBack = false;
    activity.onBackPressed();
    assertTrue(page.until(() -> activity.exitDialogOpen, 2_000));
    // The prompt only asks, so the activity does not finish.
    assertFalse(activity.isFinishing());
  }
}
