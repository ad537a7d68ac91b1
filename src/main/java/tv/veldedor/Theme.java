/*
 * Stores four user-chosen dialog colors in the "theme7" preferences and applies them to dialogs
 * and other surfaces. handle() saves an incoming palette through set(), while prepare() and
 * surface() read the colors back through color(), which substitutes a default for any absent or
 * unparsable entry. prepare() paints the dialog background at once but defers text and button
 * colors until the first layout, when paint() walks the whole view tree.
 */
package tv.veldedor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/** Theme — stored panel, text, accent and focus text colors applied to dialogs. */
public final class Theme {
    public static boolean handles(String type) { return "themePalette7".equals(type); }
    public static Object handle(MainActivity activity, String type, JSONObject data) {
        set(activity, data); return true;
    }

    public static void set(Activity activity, JSONObject data) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("theme7", Context.MODE_PRIVATE).edit();
        for (String key : new String[]{"panel", "text", "accent", "focusText"}) {
            String value = data.optString(key);
            // A value that Color.parseColor rejects throws and is skipped, so the color already
            // stored for that key stays in place.
            try { Color.parseColor(value); editor.putString(key, value); } catch (Exception ignored) {}
        }
        editor.apply();
    }

    static int color(SharedPreferences prefs, String key, String fallback) {
        // The default is used both when the key is absent and when the stored string does not
        // parse.
        try { return Color.parseColor(prefs.getString(key, fallback)); }
        catch (Exception e) { return Color.parseColor(fallback); }
    }

    public static void prepare(AlertDialog dialog, MainActivity owner) {
        Context base = owner != null ? owner : dialog.getContext();
        SharedPreferences prefs = base.getSharedPreferences("theme7", Context.MODE_PRIVATE);
        int panel = color(prefs, "panel", "#20242b");
        int text = color(prefs, "text", "#f3f2ee");
        int accent = color(prefs, "accent", "#d8b979");
        int focusText = color(prefs, "focusText", "#101010");
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(panel));
        View root = window.getDecorView();
        // Deferred to the first layout so that the dialog's text and button views are in the tree
        // when paint() walks it.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean done;
            @Override public void onGlobalLayout() {
                // The flag keeps the paint to a single run even when the observer is no longer
                // alive and the listener could not be removed.
                if (done) return;
                done = true;
                if (root.getViewTreeObserver().isAlive())
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                paint(root, text, accent, focusText);
            }
        });
    }

    public static void surface(Activity activity, View root, TextView title) {
        SharedPreferences prefs = activity.getSharedPreferences("theme7", Context.MODE_PRIVATE);
        int panel = color(prefs, "panel", "#20242b");
        int text = color(prefs, "text", "#f3f2ee");
        if (root != null) root.setBackgroundColor(panel);
        if (title != null) title.setTextColor(text);
    }

    static void paint(View view, int text, int accent, int focusText) {
        // Buttons are also TextViews, so they get the plain text color here before the state-based
        // colors below replace it.
        if (view instanceof TextView) {
            TextView item = (TextView) view;
            item.setTextColor(text);
        }
        if (view instanceof Button) {
            // StateListDrawable uses the first matching state, so the empty state set must come
            // last as the default: focused or pressed shows the accent, anything else is
            // transparent.
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(accent));
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(accent));
            background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            view.setBackground(background);
            ((Button) view).setTextColor(new ColorStateList(new int[][]{
                    {android.R.attr.state_focused}, {android.R.attr.state_pressed}, {}
            }, new int[]{focusText, focusText, text}));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                paint(group.getChildAt(index), text, accent, focusText);
        }
    }
}
