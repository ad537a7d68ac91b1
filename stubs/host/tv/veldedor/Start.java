/*
 * The start command: stands in for the Android TV device and its page. It launches MainActivity
 * in Robolectric (this machine's Android host), reads bridge calls, one a line as
 * `method {json}`, from the file named by -Dcalls (or standard input), passes each to the real
 * MainActivity.Bridge.call and prints, one JSON line each, every reply and event the page would
 * have received. It also starts the outside hosts' stand-ins (stubs/outside). It asserts nothing
 * and is no test.
 */
package tv.veldedor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("calls", args[0]);
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void run() throws Exception {
    PageHost.installDevice();
    try {
      tv.veldedor.outside.OutsideServices.start(java.nio.file.Path.of("src/test/resources/wikimedia"));
    } catch (Exception e) {
      System.err.println("The outside stand-ins did not start (port 443 needs root): " + e);
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    PageHost host = new PageHost(activity);
    String file = System.getProperty("calls", "");
    try (BufferedReader in = new BufferedReader(file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file))) {
      int printed = 0;
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        int space = line.indexOf(' ');
        String method = space < 0 ? line : line.substring(0, space);
        JSONObject payload = new JSONObject(space < 0 ? "{}" : line.substring(space + 1));
        JSONObject reply = host.call(method, payload, Long.getLong("timeout", 30_000L));
        if (reply == null) System.out.println(new JSONObject().put("id", "").put("method", method).put("ok", false).put("error", "no reply in time"));
        host.until(() -> false, 200);
        while (printed < host.received.size()) System.out.println(host.received.get(printed++));
      }
    }
  }
}
