/*
 * The start command: stands in for the Android TV device, its user and its page. It launches
 * MainActivity in Robolectric (this machine's Android host) and reads lines from the file named by
 * -Dcalls (or standard input), one a line:
 *   method {json}      a bridge call of the page, passed to the real MainActivity.Bridge.call
 *   key NAME           a remote key (KeyEvent.KEYCODE_NAME) to the shown dialog, else the activity
 *   click LABEL        clicks the button, list item or control with this text in the shown dialog,
 *                      else in the activity
 *   type TEXT          puts TEXT into the text field of the shown dialog
 *   touch X Y [X2 Y2]  a tap, or a swipe from X Y to X2 Y2, on the activity's screen
 *   stick AXIS VALUE   a game controller's stick or pad (MotionEvent.AXIS_AXIS), e.g. HAT_X 1
 *   broadcast ACTION   a system broadcast (BOOT_COMPLETED, SCREEN_ON, ...)
 *   view PATH          a file opened from another app (VIEW intent)
 *   result PATH|TEXT   answers the activity the app last started for a result: a picked file or
 *                      folder (served by FolderDocuments), or the spoken text for voice search;
 *                      `result` alone cancels
 *   wait SECONDS       lets the device run on
 * While it runs, also while it waits for the next line, the app's clock and main looper follow
 * real time, the services the app starts run, its alarms go off, and the system screens it opens
 * (overlay, exact alarms, runtime permissions) are allowed by the user. It prints, one JSON line
 * each, every reply and event the page receives and what the screen newly shows: dialogs, toasts,
 * the activity's own views and started activities.
 * It also starts the outside hosts' stand-ins (stubs/outside) and the home network with its NAS
 * (stubs/samba/start-samba.sh). It asserts nothing and is no test.
 */
package tv.veldedor;

import static org.robolectric.Shadows.shadowOf;
import static tv.veldedor.PageHost.views;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
  private static final String END = new String("end of input");
  private ActivityController<MainActivity> controller;
  private PageHost host;
  private Application app;
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final Map<Dialog, String> dialogs = new HashMap<>();
  private int printed, toasts, startId, calls;
  /** What the activity's own views showed after the last line. */
  private String screen = "";
  /** Set when the screen showed something new since the last line. */
  private boolean changed;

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
    // The home network and its NAS (stubs/samba), as .ci/run starts them.
    Process network = new ProcessBuilder("bash", "stubs/samba/start-samba.sh").redirectInput(new File("/dev/null"))
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    if (!network.waitFor(300, TimeUnit.SECONDS) || network.exitValue() != 0) System.err.println("The home network's stand-in did not start (it needs root).");
    Robolectric.setupContentProvider(DownloadsStandIn.class, "media");
    FolderDocuments.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    host = new PageHost(controller.get());
    host.realTime = true;
    host.device = this::device;
    screen = describe(activity().getWindow().getDecorView()).toString();
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      String file = System.getProperty("calls", "");
      try (BufferedReader in = new BufferedReader(file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file))) {
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
      } catch (Exception e) {
        System.err.println("Could not read the calls: " + e);
      } finally { lines.add(END); }
    });
    reader.setDaemon(true);
    reader.start();
    for (String line; (line = lines.poll()) != END; ) {
      if (line == null) { host.until(() -> !lines.isEmpty(), 1_000); continue; }
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      int space = line.indexOf(' ');
      String word = space < 0 ? line : line.substring(0, space), rest = space < 0 ? "" : line.substring(space + 1).trim();
      try { perform(word, rest); }
      catch (Exception e) { print(new JSONObject().put("line", line).put("error", String.valueOf(e.getMessage()))); }
    }
    host.until(() -> false, 500);
  }

  /** Carries out one line of the device or its user. */
  private void perform(String word, String rest) throws Exception {
    changed = false;
    switch (word) {
      case "key": {
        int code = KeyEvent.class.getField("KEYCODE_" + rest.toUpperCase()).getInt(null);
        Dialog dialog = shownDialog();
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
          KeyEvent event = new KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0);
          if (dialog != null) dialog.dispatchKeyEvent(event); else activity().dispatchKeyEvent(event);
        }
        break;
      }
      case "click": click(rest); break;
      case "touch": {
        String[] at = rest.split("\\s+");
        long down = SystemClock.uptimeMillis();
        int last = at.length >= 4 ? 2 : 0;
        activity().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, Float.parseFloat(at[0]), Float.parseFloat(at[1]), 0));
        host.until(() -> false, 100);
        activity().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
            Float.parseFloat(at[last]), Float.parseFloat(at[last + 1]), 0));
        break;
      }
      case "stick": {
        String[] axis = rest.split("\\s+");
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.class.getField("AXIS_" + axis[0].toUpperCase()).getInt(null), Float.parseFloat(axis[1]));
        long now = SystemClock.uptimeMillis();
        activity().dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, 0, 0,
            InputDevice.SOURCE_JOYSTICK, 0));
        break;
      }
      case "type": {
        List<EditText> fields = views(screen(), EditText.class);
        if (fields.isEmpty()) throw new IllegalStateException("No text field is shown.");
        EditText field = fields.stream().filter(View::hasFocus).findFirst().orElse(fields.get(0));
        field.setText(rest);
        break;
      }
      case "broadcast": app.sendBroadcast(new Intent(rest.contains(".") ? rest : "android.intent.action." + rest)); break;
      case "view": controller.newIntent(new Intent(Intent.ACTION_VIEW, uri(rest))); break;
      case "result": {
        ShadowActivity shadow = shadowOf(activity());
        // Newest first; plain starts (request code -1) wait for nothing.
        ShadowActivity.IntentForResult asked;
        do asked = shadow.getNextStartedActivityForResult(); while (asked != null && asked.requestCode < 0);
        if (asked == null) throw new IllegalStateException("No activity waits for a result.");
        Intent data = new Intent();
        if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(asked.intent.getAction()))
          data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(rest)));
        else if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction()) && !rest.isEmpty())
          data.setData(DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, new File(rest).getAbsolutePath()));
        else if (!rest.isEmpty()) data.setData(uri(rest));
        shadow.receiveResult(asked.intent, rest.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        break;
      }
      case "wait": host.until(() -> false, (long) (Double.parseDouble(rest) * 1000)); break;
      default: {
        String id = "c" + (++calls);
        activity().new Bridge().call(id, word, new JSONObject(rest.isEmpty() ? "{}" : rest).toString());
        // A call waits for its reply, or for what it shows the user.
        if (!host.until(() -> host.reply(id) != null || changed, Long.getLong("timeout", 30_000L)))
          print(new JSONObject().put("id", id).put("method", word).put("ok", false).put("error", "no reply in time"));
        break;
      }
    }
    host.until(() -> false, 200);
    String shown = describe(activity().getWindow().getDecorView()).toString();
    if (!shown.equals(screen)) System.out.println(new JSONObject().put("screen", new JSONObject(screen = shown)));
  }

  private MainActivity activity() { return controller.get(); }

  /** A file path as a file: URI; a URI as it is. */
  private static Uri uri(String text) {
    return text.matches("[a-z]+:.*") ? Uri.parse(text) : Uri.fromFile(new File(text).getAbsoluteFile());
  }

  /** The dialog on top, or null. */
  private static Dialog shownDialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
    return null;
  }

  private View screen() {
    Dialog dialog = shownDialog();
    return dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
  }

  private void click(String label) {
    Dialog dialog = shownDialog();
    for (ListView list : views(screen(), ListView.class))
      for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        if (label.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)).trim())) {
          if (dialog instanceof AlertDialog alert && alert.getListView() == list) shadowOf(alert).clickOnItem(i);
          else list.performItemClick(null, i, list.getAdapter().getItemId(i));
          return;
        }
    for (View view : views(screen(), View.class))
      if (view.isShown() && view.isClickable() && (label.equalsIgnoreCase(String.valueOf(view.getContentDescription()))
          || view instanceof TextView text && label.equalsIgnoreCase(text.getText().toString().trim()))) { view.performClick(); return; }
    throw new IllegalStateException("Nothing to click is labelled " + label + ".");
  }

  /** The device's part at every step: services, alarms, system screens, and what the screen shows. */
  private void device() {
    try {
      var shadowApp = shadowOf(app);
      for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
        ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
        if (service != null) service.destroy();
      }
      for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
        service.withIntent(intent).startCommand(0, ++startId);
      }
      AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
      for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
        if (alarm.triggerAtTime <= System.currentTimeMillis() && alarm.operation != null) {
          alarmManager.cancel(alarm.operation);
          Intent intent = shadowOf(alarm.operation).getSavedIntent();
          ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
      for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
        String action = String.valueOf(intent.getAction());
        if (action.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) ShadowSettings.setCanDrawOverlays(true);
        else if (action.equals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)) ShadowAlarmManager.setCanScheduleExactAlarms(true);
        else if (action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS))
          shadowApp.grantPermissions(intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) controller.newIntent(intent);
        print(new JSONObject().put("activity", new JSONObject().put("action", action).put("data", String.valueOf(intent.getData()))
            .put("component", intent.getComponent() == null ? null : intent.getComponent().getClassName())));
      }
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
        JSONObject shown = dialog.isShowing() ? describe(dialog.getWindow().getDecorView()) : null;
        String state = String.valueOf(shown);
        if (!state.equals(dialogs.put(dialog, state)) && shown != null) print(new JSONObject().put("dialog", shown));
      }
      if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); print(new JSONObject().put("toast", ShadowToast.getTextOfLatestToast())); }
      while (printed < host.received.size()) System.out.println(host.received.get(printed++));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** A dialog's or the activity's own views (the page aside): title, text, list items, fields and buttons, as the user sees them. */
  private static JSONObject describe(View root) throws Exception {
    JSONArray text = new JSONArray(), items = new JSONArray(), buttons = new JSONArray(), fields = new JSONArray();
    for (View view : views(root, View.class)) {
      if (!view.isShown()) continue;
      if (view instanceof android.widget.ImageButton control && control.getContentDescription() != null) buttons.put(control.getContentDescription().toString());
      if (view instanceof ListView list && list.getAdapter() != null)
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.put(String.valueOf(list.getAdapter().getItem(i)));
      else if (view instanceof EditText field) fields.put(field.getText().length() > 0 ? field.getText().toString() : field.getHint() == null ? "" : field.getHint().toString());
      else if (view instanceof Button button) buttons.put(button.getText().toString());
      else if (view instanceof TextView label && label.getText().length() > 0 && !(view.getParent() instanceof ListView)) text.put(label.getText().toString());
    }
    return new JSONObject().put("text", text).put("items", items).put("fields", fields).put("buttons", buttons);
  }

  private void print(JSONObject line) {
    changed = true;
    System.out.println(line);
  }
}
