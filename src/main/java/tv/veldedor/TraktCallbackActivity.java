/*
 * Finishes Trakt authorization from the intent's data URI on a worker thread, then shows the
 * outcome as a toast and closes.
 */
package tv.veldedor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/** Completes Trakt authorization from the callback URI and reports the result. */
public final class TraktCallbackActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Uri callback = getIntent().getData();
        new Thread(() -> {
            String message;
            try {
                TraktSync.complete(getApplicationContext(), callback);
                message = "Trakt connected.";
            } catch (Exception e) {
                // Falls back to a generic message when the exception carries none.
                message = e.getMessage() == null ? "Could not connect to Trakt." : e.getMessage();
            }
            String outcome = message;
            runOnUiThread(() -> {
                // Skips the toast when the activity is already finishing or destroyed by the time
                // the worker reports back.
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(this, outcome, Toast.LENGTH_LONG).show();
                finish();
            });
        }, "Trakt authorization").start();
    }
}
