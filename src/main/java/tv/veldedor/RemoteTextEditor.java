/*
 * Shows a single-field text dialog for remote-driven devices, configured from a field object's
 * type, value, label and hasNext. The outcome goes to Result once: {value, next} on Done, Next
 * field or the keyboard's done action, and null on any other dismissal. The soft keyboard starts
 * hidden and opens only on a click, on OK/Enter, or from its button. Paste replaces the text with
 * the clipboard's first item.
 */
package tv.veldedor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class RemoteTextEditor {
  interface Result {
    void done(JSONObject value);
  }

  static AlertDialog show(Activity a, JSONObject f, Result result) {
    EditText e = new EditText(a);
    String t = f.optString("type", "text");
    // With IME_ACTION_DONE on a single line, the keyboard's action key confirms the dialog through
    // the editor action listener. Single line is set before the input type, which then keeps a
    // password's masking.
    e.setSingleLine(true);
    // Unknown types fall to plain text without suggestions; "number" allows signed integers only.
    e.setInputType(
        "password".equals(t)
            ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : "number".equals(t)
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                : "url".equals(t)
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    e.setFocusableInTouchMode(true);
    e.setShowSoftInputOnFocus(true);
    e.setImeOptions(EditorInfo.IME_ACTION_DONE);
    e.setText(f.optString("value"));
    // The cursor starts after any preset value.
    e.setSelection(e.length());
    e.setContentDescription(f.optString("label", "Enter text"));
    e.setOnClickListener(v -> showKeyboard(a, e));
    // Remote OK/Enter opens the keyboard instead of leaving the field.
    e.setOnKeyListener(
        (v, code, event) -> {
          if (event.getAction() == KeyEvent.ACTION_DOWN
              && (code == KeyEvent.KEYCODE_DPAD_CENTER
                  || code == KeyEvent.KEYCODE_ENTER)) {
            showKeyboard(a, e);
            return true;
          }
          return false;
        });
    LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    // Padding is 24 dp at the sides and 12 dp above and below; at density 2.0 that is 48 and 24
    // px.
    int p = Math.round(a.getResources().getDisplayMetrics().density * 24);
    box.setPadding(p, p / 2, p, p / 2);
    box.addView(e, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    LinearLayout tools = new LinearLayout(a);
    Button paste = new Button(a);
    paste.setText("Paste");
    paste.setTag("paste-text");
    paste.setOnClickListener(v -> paste(a, e));
    Button keyboard = new Button(a);
    keyboard.setText("Show keyboard");
    keyboard.setOnClickListener(v -> showKeyboard(a, e));
    tools.addView(paste);
    tools.addView(keyboard);
    box.addView(tools);
    // Ensures the result callback fires exactly once.
    AtomicBoolean done = new AtomicBoolean();
    // advance is false for Done and true for Next field, and it is reported as "next".
    Consumer<Boolean> finish = advance -> {
      if (done.compareAndSet(false, true))
        try {
          result.done(new JSONObject().put("value", e.getText().toString()).put("next", advance));
        } catch (JSONException ignored) {}
    };
    AlertDialog.Builder b =
        new AlertDialog.Builder(a)
            .setTitle(f.optString("label", "Enter text"))
            .setView(box)
            .setPositiveButton("Done", (d, w) -> finish.accept(false))
            .setNegativeButton("Cancel", (d, w) -> {});
    if (f.optBoolean("hasNext")) b.setNeutralButton("Next field", (d, w) -> finish.accept(true));
    AlertDialog dialog = b.create();
    // Back, Cancel or an outside touch reports null, unless a result was already sent.
    dialog.setOnDismissListener(
        d -> {
          if (done.compareAndSet(false, true)) result.done(null);
        });
    e.setOnEditorActionListener(
        (v, action, event) -> {
          if (action == EditorInfo.IME_ACTION_DONE) {
            // finish must run before dismiss; otherwise the dismiss listener would claim the flag
            // and report null.
            finish.accept(false);
            dialog.dismiss();
            return true;
          }
          return false;
        });
    dialog.setOnShowListener(
        d -> {
          // The keyboard stays hidden when the dialog appears, and ADJUST_RESIZE lets the window
          // shrink when it is later opened.
          Window w = dialog.getWindow();
          if (w != null)
            w.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        });
    dialog.show();
    return dialog;
  }

  static void showKeyboard(Activity a, EditText e) {
    e.requestFocusFromTouch();
    e.requestFocus();
    // The keyboard request runs 120 ms after the focus requests, restarting input on the field
    // before forcing the keyboard up.
    e.postDelayed(
        () -> {
          InputMethodManager m = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
          if (m != null) {
            m.restartInput(e);
            m.showSoftInput(e, InputMethodManager.SHOW_FORCED);
          }
        },
        120);
  }

  static boolean paste(Activity a, EditText e) {
    try {
      ClipboardManager clipboardManager =
          (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
      // Only the first clip item's text is used. An empty or missing clip, or a SecurityException,
      // falls through to the toast and returns false.
      ClipData clip = clipboardManager == null ? null : clipboardManager.getPrimaryClip();
      CharSequence text =
          clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
      if (text != null && text.length() > 0) {
        e.setText(text);
        e.setSelection(e.length());
        e.requestFocus();
        return true;
      }
    } catch (SecurityException ignored) {}
    Toast.makeText(
            a,
            "No copied text available. Copy the text on this headset or device, then try Paste again.",
            Toast.LENGTH_LONG)
        .show();
    return false;
  }
}
