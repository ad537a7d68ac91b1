/*
 * Carries viewing-appointment requests from the web page to native UI on the main thread. An "arm"
 * request starts or stops a 500 ms tick that calls a page function while the activity has focus. A
 * "banner" request shows a bottom-right text box that either cancels through a page callback when
 * clicked or hides itself after 18 seconds. The static fields are shared state: the owning
 * activity held weakly, the armed flag, the current banner, and a generation counter that delayed
 * hides use to tell whether their banner was replaced. Each request is answered through
 * activity.reply with success or a fixed failure message.
 */
package tv.veldedor;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class ViewingAppointments {
    /**
     * call and the tick do their work through this handler, which keeps the static fields on the
     * main thread.
     */
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the static field does not keep a closed activity alive.
     */
    static WeakReference<MainActivity> owner = new WeakReference<>(null);
    static boolean armed;
    static TextView banner;
    /**
     * Bumped by every clearBanner; a delayed hide compares the value it saved with the current
     * one.
     */
    static long generation;
    static final Runnable TICK = new Runnable() {
        @Override public void run() {
            MainActivity a = owner.get();
            // Ends the loop once disarmed or once the activity is gone; stop also removes the
            // banner and drops the reference.
            if (!armed || a == null || a.isFinishing() || a.isDestroyed()) { stop(); return; }
            // Without focus the page call is skipped, but the tick keeps rescheduling.
            if (a.hasWindowFocus() && a.web != null)
                a.web.evaluateJavascript("window.runViewingTick12&&window.runViewingTick12()", null);
            UI.postDelayed(this, 500);
        }
    };

    private static void stop() {
        armed = false;
        UI.removeCallbacks(TICK);
        clearBanner();
        owner.clear();
    }

    static void clearBanner() {
        if (banner != null && banner.getParent() instanceof ViewGroup)
            ((ViewGroup) banner.getParent()).removeView(banner);
        banner = null;
        generation++;
    }

    public static void call(MainActivity activity, String id, JSONObject args) {
        UI.post(new Runnable() {
            @Override public void run() {
                try {
                    String op = args.optString("op");
                    if ("arm".equals(op)) {
                        // Removing any pending tick first stops repeated "arm" requests from
                        // starting a second tick chain.
                        UI.removeCallbacks(TICK);
                        armed = args.optBoolean("enabled");
                        // Moving to a different activity drops the banner that belonged to the old
                        // one.
                        if (owner.get() != activity) clearBanner();
                        owner = new WeakReference<>(activity);
                        if (armed) UI.post(TICK);
                    } else if ("banner".equals(op)) {
                        // Every banner request replaces the previous banner; empty text only
                        // clears it.
                        clearBanner();
                        final String text = args.optString("text");
                        final String cancelKey = args.optString("cancelKey");
                        if (!text.isEmpty()) {
                            TextView view = new TextView(activity);
                            view.setText(text + (cancelKey.isEmpty() ? "" : "\nCancel channel change"));
                            view.setTextColor(0xFFFFFFFF);
                            view.setBackgroundColor(0xEE151820);
                            view.setTextSize(15);
                            view.setPadding(20, 14, 20, 14);
                            // 420 dp in pixels, for example 840 px at density 2.0.
                            view.setMaxWidth((int) (420 * activity.getResources().getDisplayMetrics().density));
                            // The banner cannot take focus, so it does not pull focus away from
                            // other views.
                            view.setFocusable(false);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.BOTTOM | Gravity.RIGHT
                            );
                            // These margins are raw pixels and are not scaled by density.
                            params.setMargins(24, 24, 24, 24);
                            activity.addContentView(view, params);
                            banner = view;
                            // Banners with a cancel key have no timeout and stay until the next
                            // clear; clicking passes the key to the page as a quoted JavaScript
                            // string.
                            if (!cancelKey.isEmpty()) {
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override public void onClick(View v) {
                                        if (activity.web != null)
                                            activity.web.evaluateJavascript(
                                                "window.cancelViewingAppointment12&&window.cancelViewingAppointment12("
                                                    + JSONObject.quote(cancelKey) + ")", null
                                            );
                                    }
                                });
                            }
                            else {
                                // Only clear if no newer banner replaced this one in the meantime
                                final long token = generation;
                                UI.postDelayed(new Runnable() {
                                    @Override public void run() {
                                        // Example: the banner is shown with generation 5; a newer
                                        // banner request calls clearBanner, which makes it 6, so
                                        // this older timer does nothing.
                                        if (token == generation) clearBanner();
                                    }
                                }, 18000L);
                            }
                        }
                    } else throw new IllegalArgumentException("Unknown viewing action.");
                    // Reached only after a known op succeeds; an unknown op throws above and is
                    // answered as a failure.
                    activity.reply(id, true, Boolean.TRUE);
                } catch (Exception error) {
                    // Any exception, including a null args object, is reported with this fixed
                    // message.
                    activity.reply(id, false, "Viewing appointment could not be updated.");
                }
            }
        });
    }

    public static JSONObject read(InputStream stream) throws Exception {
        // Wraps the text from TextFile.read under the key "text".
        return new JSONObject().put("text", TextFile.read(stream));
    }

    public static void deliver(MainActivity activity, Uri uri, String id) {
        try {
            activity.reply(id, true, read(activity.getContentResolver().openInputStream(uri)));
        } catch (Exception error) {
            // IOException messages are passed on to the page; any other failure gets a generic
            // message.
            activity.reply(
                id, false, error instanceof IOException
                    ? error.getMessage() : "The selected file could not be read."
            );
        }
    }
}
