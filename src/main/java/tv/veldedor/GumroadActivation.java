/*
 * Gates the app behind a Gumroad license key stored per product id. hasAccess reads a boolean in
 * private preferences keyed by the product id string. show builds a screen in code and takes the
 * key through RemoteTextEditor. It runs the check on a single worker thread and returns to the UI
 * thread to show an error or recreate the activity. activate does the network check through
 * GumroadLicense and then persists the result.
 */
package tv.veldedor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class GumroadActivation {
    /**
     * One thread runs activation attempts one at a time, in the order they were submitted.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("gumroad_activation", Context.MODE_PRIVATE);
    }

    static boolean hasAccess(Context context) {
        String product = context.getString(R.string.gumroad_product_id);
        // An empty product id means no activation is needed, so access is always granted.
        return product.isEmpty() || preferences(context).getBoolean(product, false);
    }

    static void show(Activity owner) {
        String product = owner.getString(R.string.gumroad_product_id);
        String edition = owner.getString(R.string.gumroad_edition);
        // Converts 24 dp to pixels; at density 2.0 this gives 48.
        int padding = Math.round(24 * owner.getResources().getDisplayMetrics().density);
        ScrollView scroll = new ScrollView(owner); scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(owner);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(padding, padding, padding, padding); root.setBackgroundColor(0xFF0B111B);
        TextView title = new TextView(owner); title.setText("Activate Prometheus " + edition); title.setTextSize(26); title.setGravity(Gravity.CENTER); root.addView(title);
        TextView message = new TextView(owner); message.setText("Enter the license key from your Gumroad receipt. Internet is required for activation on this device."); message.setGravity(Gravity.CENTER); message.setPadding(0, padding / 2, 0, padding / 2); message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(message);
        Button enterKey = new Button(owner); enterKey.setText("Enter license key"); root.addView(enterKey);
        scroll.addView(root); owner.setContentView(scroll); enterKey.requestFocus();
        enterKey.setOnClickListener(view -> {
            JSONObject request = new JSONObject();
            try {
                request.put("label", "Gumroad license key");
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            RemoteTextEditor.show(owner, request, value -> {
                // A null result from the editor leaves the screen as it was.
                if (value == null) return;
                String key = value.optString("value").trim();
                // Empty keys and keys over 128 characters are rejected before any network call.
                if (key.isEmpty() || key.length() > 128) {
                    message.setText("Enter the license key shown on your Gumroad receipt.");
                    return;
                }
                // Disabled so a second attempt cannot be queued while this one runs. It is
                // re-enabled only on error.
                enterKey.setEnabled(false);
                message.setText("Checking your license\u2026");
                // The worker's preference calls use the application context.
                Context context = owner.getApplicationContext();
                WORKER.execute(() -> {
                    String error = activate(context, product, key);
                    owner.runOnUiThread(() -> {
                        // Skips UI updates when the activity is finishing or already destroyed.
                        if (owner.isDestroyed() || owner.isFinishing()) return;
                        // On success the activity is recreated so it starts again with access
                        // granted.
                        if (error == null) owner.recreate();
                        else {
                            message.setText(error);
                            enterKey.setEnabled(true);
                            enterKey.requestFocus();
                        }
                    });
                });
            });
        });
    }

    private static String activate(Context context, String product, String key) {
        // Returns success without a network call when an earlier attempt already stored the
        // activation.
        if (hasAccess(context)) return null;
        try {
            GumroadLicense.activate(increment -> GumroadLicense.verify(product, key, increment));
            License155.remember(context, product, key);
            // commit writes synchronously and returns false on failure, which is reported even
            // though the server accepted the key.
            return preferences(context).edit().putBoolean(product, true).commit() ? null :
                    "Activation succeeded but couldn\u2019t be saved. Check device storage or contact support.";
        } catch (GumroadLicense.Denied error) {
            // Denied messages are written for users and are shown as they are.
            return error.getMessage();
        } catch (IOException | JSONException error) {
            // Network and parse failures all get the same retry message.
            return "Couldn\u2019t confirm activation with Gumroad. Check your internet connection and try again.";
        }
    }
}
