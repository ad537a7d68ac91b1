package tv.veldedor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity started by Robolectric, with the page's side played by PageHost. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  protected MainActivity activity;
  protected PageHost page;

  @Before public void startApp() {
    PageHost.installDevice();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    page = new PageHost(activity);
  }

  /** A payload from key, value pairs. */
  protected static JSONObject json(Object... pairs) throws Exception {
    JSONObject o = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
    return o;
  }

  protected JSONObject reply(String method, JSONObject payload) {
    JSONObject reply = page.call(method, payload, 20_000);
    assertNotNull("no reply to " + method, reply);
    return reply;
  }

  /** The value of a call that must answer. */
  protected Object ok(String method, JSONObject payload) {
    JSONObject reply = reply(method, payload);
    assertTrue(method + ": " + reply.optString("error"), reply.optBoolean("ok"));
    return reply.opt("value");
  }

  /** The error text of a call that must be refused. */
  protected String refused(String method, JSONObject payload) {
    JSONObject reply = reply(method, payload);
    assertFalse(method + " answered " + reply.opt("value"), reply.optBoolean("ok"));
    return reply.optString("error");
  }
}
