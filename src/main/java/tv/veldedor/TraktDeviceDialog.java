/*
 * Runs Trakt device-code sign-in inside a dialog. begin() fetches a session and its QR image on
 * the owner's io executor, then schedule() and poll() check for approval every interval seconds
 * until the code is connected, denied, expired or cancelled. UI and state changes happen on the
 * main-looper handler, and background results are dropped unless the dialog is still open and
 * their generation matches. close() is the single exit path: it cancels the session, pending polls
 * and owner flags, and it runs again harmlessly from the dismiss listener.
 */
package tv.veldedor;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;

/** TV-hosted Trakt device-code sign in, polling at the session's interval. */
final class TraktDeviceDialog {
    private final MainActivity owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private ImageView qr;
    private TextView code;
    private TextView address;
    private TextView status;
    private TraktSync.DeviceSession session;
    /**
     * One-way: once set, begin() does nothing and every pending result is ignored.
     */
    private boolean closed;
    /**
     * Bumped by each begin() and by close(), so a fetch started earlier can tell that its result
     * is stale.
     */
    private int generation;

    TraktDeviceDialog(MainActivity owner) { this.owner = owner; }

    private int dp(int value) {
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }

    void show() {
        Context base = owner.theater == null ? owner : owner.theater.context();
        Context themed = new ContextThemeWrapper(base, R.style.PrometheusDialogTheme);
        LinearLayout body = new LinearLayout(themed);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(dp(20), dp(8), dp(20), dp(8));

        status = new TextView(themed);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(15);
        body.addView(status);

        qr = new ImageView(themed);
        qr.setContentDescription("Scan this code with your phone to connect Trakt");
        // The QR side is 35% of the screen height, kept between 130 and 210 dp; for example, 1080
        // px high at density 2 gives 378 px, which lies within 260 and 420.
        int qrSize = Math.min(dp(210), Math.max(dp(130),
                (int) (base.getResources().getDisplayMetrics().heightPixels * 0.35f)));
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(qrSize, qrSize);
        imageParams.setMargins(0, dp(10), 0, dp(8));
        body.addView(qr, imageParams);

        code = new TextView(themed);
        code.setTextSize(23);
        code.setGravity(Gravity.CENTER);
        body.addView(code);

        address = new TextView(themed);
        address.setGravity(Gravity.CENTER);
        address.setTextSize(13);
        body.addView(address);

        ScrollView scroll = new ScrollView(themed);
        scroll.addView(body);
        // A null positive listener here, replaced after show(), keeps a New code click from
        // dismissing the dialog.
        dialog = new TheaterDialogBuilder(owner)
                .setTitle("Connect Trakt")
                .setView(scroll)
                .setPositiveButton("New code", null)
                .setNegativeButton("Cancel", (dismissed, which) -> close())
                .create();
        dialog.setOnDismissListener(dismissed -> close());
        owner.trackDialog = true;
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            int width = base.getResources().getDisplayMetrics().widthPixels;
            window.setLayout(Math.min(dp(500), (int) (width * 0.85f)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // getButton only returns the buttons once the dialog is shown, so this wiring must follow
        // show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> begin());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
        begin();
    }

    private void begin() {
        if (closed) return;
        // Cancelling the old session and clearing queued polls keeps the previous code from being
        // polled alongside the new one.
        if (session != null) session.cancel();
        handler.removeCallbacksAndMessages(null);
        int attempt = ++generation;
        session = null;
        qr.setImageDrawable(null);
        code.setText("");
        address.setText("");
        status.setText("Getting your sign-in code…");
        // Stays disabled until the fetch reports success or failure, so New code cannot start
        // another fetch meanwhile.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        owner.io.execute(() -> {
            try {
                TraktSync.DeviceSession fresh = TraktSync.beginDevice(owner.getApplicationContext());
                Bitmap image = qr(fresh.url);
                handler.post(() -> {
                    // A stale or closed result cancels the session it just created, since nothing
                    // else holds it.
                    if (closed || generation != attempt) {
                        fresh.cancel();
                        return;
                    }
                    session = fresh;
                    qr.setImageBitmap(image);
                    code.setText(fresh.userCode);
                    address.setText("Or open https://auth.trakt.tv/activate and enter the code above.");
                    status.setText("Scan with your phone, sign in, and approve Prometheus.");
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    schedule(fresh);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (closed || generation != attempt) return;
                    status.setText(e.getMessage());
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                });
            }
        });
    }

    private void schedule(TraktSync.DeviceSession current) {
        // interval is in seconds; for example, 5 waits 5000 ms.
        handler.postDelayed(() -> poll(current), current.interval * 1000L);
    }

    private void poll(TraktSync.DeviceSession current) {
        // Drops polls for a replaced, cancelled or closed session, and checks expiry locally
        // before making any request.
        if (closed || session != current || current.cancelled) return;
        if (current.expired()) { expired(); return; }
        owner.io.execute(() -> {
            String outcome;
            try {
                outcome = TraktSync.pollDevice(owner.getApplicationContext(), current);
            } catch (Exception ignored) {
                // Any failure is treated as a transient retry, so polling continues until the code
                // expires.
                outcome = "retry";
            }
            final String result = outcome;
            handler.post(() -> {
                if (closed || session != current) return;
                if ("connected".equals(result)) {
                    close();
                    try { owner.event("traktConnected", new JSONObject()); }
                    catch (Exception ignored) {}
                } else if ("expired".equals(result)) {
                    expired();
                } else if ("denied".equals(result)) {
                    status.setText("Sign-in was declined. Choose New code to try again.");
                    // Cancelling without rescheduling ends polling for this code, and the New code
                    // button stays enabled.
                    current.cancel();
                } else if ("cancelled".equals(result)) {
                    close();
                } else {
                    // Any other outcome, including ones not listed, counts as still waiting and is
                    // polled again.
                    status.setText("retry".equals(result)
                            ? "Connection interrupted. Retrying until the code expires…"
                            : "Waiting for approval on your phone…");
                    schedule(current);
                }
            });
        });
    }

    /**
     * Leaves session set but schedules nothing, so polling stops until New code starts over.
     */
    private void expired() {
        status.setText("This code expired. Choose New code to start again.");
        qr.setImageDrawable(null);
        code.setText("");
    }

    void close() {
        if (closed) return;
        closed = true;
        // Incremented so that any fetch still running discards its result.
        generation++;
        if (session != null) session.cancel();
        handler.removeCallbacksAndMessages(null);
        owner.trackDialog = false;
        if (owner.theaterDialog == dialog) owner.theaterDialog = null;
        // Dismissing fires the dismiss listener, which calls close() again and returns at the
        // closed check.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        owner.resetControlsTimer();
    }

    static Bitmap qr(String value) throws Exception {
        // Encodes at 420 by 420 and writes each module row by row into a flat array at y * width +
        // x, black when set and white otherwise; at width 420, pixel (3, 2) lands at index 843.
        BitMatrix matrix = new MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, 420, 420);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
        bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());
        return bitmap;
    }
}
