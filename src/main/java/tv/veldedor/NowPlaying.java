/*
 * Shows a one-line, non-focusable text label in the player frame, placed just under the zap
 * channel overlay, with text read from the current playback's programInfo. show creates the label
 * on first use and finds it again by its view tag, so every later call, and fade and hide, act on
 * that same view. fade animates it out, hide cancels any animation and removes it from layout, and
 * refresh calls show only while the overlay itself is on screen.
 */
package tv.veldedor;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Focus-free playback label placed just below the channel zap overlay. */
public final class NowPlaying {
    /**
     * The tag is the only handle to the label: show, fade and hide each look it up with
     * findViewWithTag, which returns the first match, so no other view in playerFrame should carry
     * it.
     */
    private static final String TAG = "prometheus.nowPlaying117";

    public static void show(MainActivity activity) {
        if (activity.playerFrame == null || activity.zapChannelOverlay == null) return;
        // Outside fullscreen the label is hidden, never shown.
        if (!activity.fullscreen) { hide(activity); return; }
        JSONObject programInfo = activity.currentPlayback == null ? null : activity.currentPlayback.optJSONObject("programInfo");
        // A null playback, a missing programInfo or a missing key all give an empty string through
        // optString, and the empty case below hides the label.
        String text = programInfo == null ? "" : programInfo.optString("zapNow117").trim();
        TextView label = activity.playerFrame.findViewWithTag(TAG);
        if (text.isEmpty()) {
            if (label != null) label.setVisibility(View.GONE);
            return;
        }
        // Built lazily on the first non-empty text and added to the frame once; later calls only
        // restyle its position and text.
        if (label == null) {
            label = new TextView(activity.playerFrame.getContext());
            label.setTag(TAG);
            label.setTextColor(0xffeeeeee);
            label.setTextSize(14);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setShadowLayer(activity.dp(3), 0, activity.dp(1), 0xFF000000);
            label.setFocusable(false);
            activity.playerFrame.addView(label);
        }
        // The label copies the overlay's gravity and horizontal margins and sits 32dp lower, so it
        // follows wherever the overlay is placed; the cast expects the overlay's params to be
        // FrameLayout params.
        FrameLayout.LayoutParams timer = (FrameLayout.LayoutParams) activity.zapChannelOverlay.getLayoutParams();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, timer.gravity);
        params.leftMargin = timer.leftMargin;
        params.rightMargin = timer.rightMargin;
        params.topMargin = timer.topMargin + activity.dp(32);
        label.setLayoutParams(params);
        // Width is capped at the frame width minus the overlay's margins, but never below 140dp,
        // e.g. before layout the frame width is 0 and the cap falls back to 140dp.
        label.setMaxWidth(Math.max(activity.dp(140),
                activity.playerFrame.getWidth() - timer.leftMargin - timer.rightMargin));
        // Cancelling a running fade and restoring alpha keeps a fade that started earlier from
        // ending after the new text is set and leaving it invisible.
        label.animate().cancel();
        label.setAlpha(1);
        label.setText(text);
        label.setVisibility(View.VISIBLE);
    }

    public static void fade(MainActivity activity) {
        View label = activity.playerFrame == null ? null : activity.playerFrame.findViewWithTag(TAG);
        // Leaves the view VISIBLE at alpha 0; the next show restores alpha to 1.
        if (label != null) label.animate().alpha(0).setDuration(220).start();
    }

    public static void hide(MainActivity activity) {
        View label = activity.playerFrame == null ? null : activity.playerFrame.findViewWithTag(TAG);
        if (label != null) {
            label.animate().cancel();
            label.setVisibility(View.GONE);
        }
    }

    /**
     * Requiring both VISIBLE and non-zero alpha keeps a refresh from bringing the label back while
     * the overlay is hidden or faded out.
     */
    public static void refresh(MainActivity activity) {
        if (activity.zapChannelOverlay != null
                && activity.zapChannelOverlay.getVisibility() == View.VISIBLE
                && activity.zapChannelOverlay.getAlpha() > 0) show(activity);
    }
}
