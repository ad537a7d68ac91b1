/*
 * Drives backup export and restore through the page bridge, answering each chooser dialog as a
 * user would and reading the page's reply from PageHost. The first test saves to Downloads and
 * restores that file through the backup browser. The second uses the browser transfer, fetching
 * the served backup and posting one back over HTTP. Each restore checks that the "dark" theme from
 * BACKUP arrives in the load reply.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Backups go to Downloads or through a browser, and come back from the backup browser or a browser. */
public class BackupTest extends AppTestBase {
  /**
   * A version 3 backup with one service and a non-default theme; that theme is the value every
   * restore is checked for.
   */
  static final JSONObject BACKUP = json("version", 3, "services", new JSONArray().put(json("id", "s1", "type", "m3u")),
      "groups", new JSONArray(), "favorites", new JSONArray(), "settings", json("theme", "dark"));

  /**
   * Registers DownloadsStandIn under the media authority before every test, so the Downloads save
   * has a provider to write to.
   */
  @Before public void downloads() { Robolectric.setupContentProvider(DownloadsStandIn.class, "media"); }

  /** The home network, on which the browser transfer is offered. */
  @BeforeClass public static void homeNetwork() throws Exception { SmbTest.startSamba(); }

  /**
   * Waits up to five seconds for the latest dialog to show title, then clicks its list item at
   * index item, so a dialog that opens asynchronously is not clicked before it exists.
   */
  void pick(String title, int item) {
    assertTrue(page.until(() -> text(dialogView()).contains(title), 5_000));
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
  }

  @Test public void aBackupSavedToDownloadsIsRestoredFromTheBackupBrowser() throws Exception {
    activity.new Bridge().call("save", "backup", json("data", BACKUP).toString());
    pick("Export Prometheus backup", 0);
    assertTrue(page.until(() -> page.reply("save") != null, 5_000));
    assertTrue(page.reply("save").getJSONObject("value").getString("message").startsWith("Saved Prometheus-"));

    activity.new Bridge().call("load", "restore", "{}");
    pick("Restore Prometheus backup", 0);
    pick("Browse Prometheus backups", 0);
    // Waits for a listing that shows a ".sqt" name and picks its first row; the restore still
    // needs the confirmation below.
    pick(".sqt", 0);
    assertTrue(text(dialogView()), page.until(() -> text(dialogView()).contains("Restore Prometheus-"), 5_000));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(page.until(() -> page.reply("load") != null, 5_000));
    assertEquals("dark", page.reply("load").getJSONObject("value").getJSONObject("settings").getString("theme"));
  }

  static String fetch(String url, String method, byte[] body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    if (body != null) { connection.setDoOutput(true); try (OutputStream out = connection.getOutputStream()) { out.write(body); } }
    // HttpURLConnection throws from getInputStream on an error status, so codes of 400 and up are
    // read from the error stream instead.
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    in.transferTo(read);
    // Returns the status and body joined by one space, as in "404 ..."; callers test the prefix
    // and skip four characters to reach the body.
    return connection.getResponseCode() + " " + read.toString(StandardCharsets.UTF_8);
  }

  /** The address that the transfer dialog tells the user to open. */
  String transferAddress() {
    assertTrue(page.until(() -> text(dialogView()).contains("open:"), 5_000));
    java.util.regex.Matcher address = java.util.regex.Pattern.compile("http://\\S+").matcher(text(dialogView()));
    assertTrue(address.find());
    return address.group();
  }

  @Test public void theBrowserTransferServesTheBackupAndTakesOneBack() throws Exception {
    activity.new Bridge().call("save", "backup", json("data", BACKUP).toString());
    pick("Export Prometheus backup", 1);
    String base = transferAddress();
    assertTrue(base, base.startsWith("http://192.168.213.2:"));
    // Replacing the last path segment with "guess" must give 404, so the transfer serves only its
    // own path.
    assertTrue(fetch(base.substring(0, base.lastIndexOf('/')) + "/guess", "GET", null).startsWith("404"));
    String downloaded = fetch(base + "/download", "GET", null);
    assertTrue(downloaded.startsWith("200"));
    assertEquals("dark", new JSONObject(downloaded.substring(4)).getJSONObject("settings").getString("theme"));
    assertTrue(page.until(() -> page.reply("save") != null, 5_000));
    assertEquals(true, page.reply("save").get("value"));

    activity.new Bridge().call("load", "restore", "{}");
    pick("Restore Prometheus backup", 1);
    base = transferAddress();
    // A body holding only version 1 is refused with 400 before the full backup is accepted with
    // 200.
    assertTrue(fetch(base + "/restore", "POST", "{\"version\":1}".getBytes(StandardCharsets.UTF_8)).startsWith("400"));
    assertTrue(fetch(base + "/restore", "POST", BACKUP.toString().getBytes(StandardCharsets.UTF_8)).startsWith("200"));
    assertTrue(page.until(() -> page.reply("load") != null, 5_000));
    assertEquals("dark", page.reply("load").getJSONObject("value").getJSONObject("settings").getString("theme"));
  }
}
