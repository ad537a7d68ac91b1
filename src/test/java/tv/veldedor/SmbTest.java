/*
 * Tests recording to an SMB share. The share is started once per class by a shell script that must
 * finish within 300 seconds and exit with 0. Browsing and saving the folder go through
 * saveSmbFolder with an action. A recording then lands as a file in the share directory on disk,
 * plays from the share and is deleted from it.
 */
package tv.veldedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The SMB destination, against Debian's samba on loopback and the home network (stubs/samba/start-samba.sh). */
public class SmbTest extends AppTestBase {
  /**
   * Local directory behind the share, used to check the written and deleted files on disk.
   */
  static final File SHARE = new File("/tmp/veldedor-smb/recordings");

  @BeforeClass public static void startSamba() throws Exception {
    Process samba = new ProcessBuilder("bash", "stubs/samba/start-samba.sh").inheritIO().start();
    assertTrue(samba.waitFor(300, TimeUnit.SECONDS));
    assertEquals(0, samba.exitValue());
  }

  @Test public void discoveryFindsTheShareOnTheHomeNetwork() throws Exception {
    // The probe listens for 3.2 s of the app's clock.
    page.realTime = true;
    JSONArray devices = ((JSONObject) ok("saveSmbFolder", json("action", "discover"))).getJSONArray("devices");
    // The first discovered device is expected at the fixed home-network address the script sets
    // up.
    assertEquals("192.168.213.2", devices.getJSONObject(0).getString("host"));
    JSONObject browse = share("browse").put("host", devices.getJSONObject(0).getString("host"));
    assertEquals("shows", ((JSONObject) ok("saveSmbFolder", browse)).getJSONArray("folders").getString(0));
  }

  static JSONObject share(String action) {
    return json("action", action, "host", "127.0.0.1", "path", "recordings", "username", "veldedor", "password", "veldedor");
  }

  @Test public void recordingsGoToTheShareAndPlayAndDeleteFromIt() throws Exception {
    JSONArray folders = ((JSONObject) ok("saveSmbFolder", share("browse"))).getJSONArray("folders");
    assertEquals("shows", folders.getString(0));
    // A wrong password is refused with a write error, so saving really checks access.
    assertTrue(refused("saveSmbFolder", json("action", "", "host", "127.0.0.1", "path", "recordings", "username", "veldedor", "password", "wrong"))
        .contains("Could not write"));
    // An empty action saves the share as the recording destination.
    ok("saveSmbFolder", share(""));

    String url = serve("/one.ts", "video/mp2t", ts(400));
    String id = record(json("url", url, "title", "One", "minutes", 1));
    assertTrue(status(id, "completed"));
    JSONObject row = row(id);
    // Recordings there get a squatch-smb URI whose last path part is the file name in the share.
    assertTrue(row.getString("uri").startsWith("squatch-smb://"));
    String name = row.getString("uri").substring(row.getString("uri").lastIndexOf('/') + 1);
    // All 188 * 400 = 75,200 bytes reach the share.
    assertEquals(188 * 400, new File(SHARE, name).length());

    ok("recordPlay", json("id", id));
    assertTrue(page.until(() -> ((JSONObject) ok("playbackStatus129", json())).optInt("playerState") == 3, 10_000));
    ok("stop", json());
    ok("recordDelete", json("id", id));
    assertFalse(new File(SHARE, name).exists());
  }
}
