/*
 * Shows up to twelve recently viewed channels from JSON rows as a horizontal strip of focusable
 * cards, where clicking a card passes its id to tune. Logos are fetched one at a time on a single
 * worker thread. A shared generation counter, bumped whenever the strip is rebuilt or destroyed,
 * makes stale logo tasks exit early and stops their results reaching the screen. The owner should
 * call destroy when finished so the worker stops.
 */
package tv.veldedor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecentChannels extends LinearLayout {
    final Activity activity;
    final Consumer<String> tune;
    final HorizontalScrollView scroll;
    final LinearLayout cards;
    /**
     * Cards in display order; selected indexes into this list.
     */
    final List<View> buttons = new ArrayList<>();
    Runnable closeAction = () -> {};
    /**
     * Updated both by move and by each card's focus listener, so remote navigation and touch focus
     * stay in step.
     */
    int selected;
    /**
     * Volatile because the UI thread increments it while the logo thread reads it.
     */
    volatile int generation;
    /**
     * One worker with an unbounded queue, so logo requests run one at a time and execute never
     * rejects before shutdown.
     */
    final ThreadPoolExecutor images = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    RecentChannels(Activity activity, Consumer<String> tune) {
        super(activity);
        this.activity = activity; this.tune = tune; setOrientation(VERTICAL);
        setPadding(dp(4), dp(4), dp(4), dp(4));
        TextView title = text("Recently viewed channels", 15); addView(title); title.setVisibility(GONE);
        Button close = new Button(activity); close.setText("Back to controls"); close.setContentDescription("Close recent channels");
        close.setOnClickListener(v -> closeAction.run()); addView(close, new LayoutParams(-2, dp(32)));
        scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false);
        cards = new LinearLayout(activity); scroll.addView(cards); addView(scroll, new LayoutParams(-1, -2));
    }
    /**
     * For example, at density 2.0, dp(4) returns 8 pixels.
     */
    int dp(int dip) { return Math.round(dip * getResources().getDisplayMetrics().density); }
    TextView text(String value, int sizeSp) { TextView v = new TextView(activity); v.setText(value); v.setTextSize(sizeSp); v.setTextColor(Color.WHITE); v.setMaxLines(2); v.setEllipsize(TextUtils.TruncateAt.END); return v; }
    void loading() { cancelImages(); cards.removeAllViews(); buttons.clear(); TextView t = text("Loading saved recent channels…", 14); t.setFocusable(true); cards.addView(t); t.requestFocus(); }
    void setRows(JSONArray rows) {
        // expected is read after cancelImages has bumped generation, so logos started in this pass
        // stay valid until the next rebuild or destroy.
        cancelImages(); cards.removeAllViews(); buttons.clear(); selected = 0; int expected = generation;
        if (rows == null) rows = new JSONArray();
        Set<String> refs = new HashSet<>();
        for (int i = 0; i < rows.length() && buttons.size() < 12; i++) {
            // Rows that are not objects or have an empty id are skipped, and a repeated id keeps
            // only its first card; skipped rows do not count toward the twelve.
            JSONObject r = rows.optJSONObject(i); if (r == null) continue; String ref = r.optString("id"); if (ref.isEmpty() || !refs.add(ref)) continue;
            LinearLayout card = new LinearLayout(activity); card.setOrientation(VERTICAL); card.setPadding(dp(8), dp(5), dp(8), dp(5));
            card.setFocusable(true); card.setClickable(true); StateListDrawable states = new StateListDrawable();
            // The focused state is added first because a StateListDrawable uses the first matching
            // entry, and the empty state array matches everything.
            for (boolean focused : new boolean[]{true,false}) { GradientDrawable d = new GradientDrawable(); d.setColor(focused ? Color.rgb(47,108,140) : Color.rgb(23,32,44)); d.setCornerRadius(dp(5)); d.setStroke(dp(2), focused ? Color.rgb(242,176,73) : Color.TRANSPARENT); states.addState(focused ? new int[]{android.R.attr.state_focused} : new int[]{}, d); }
            card.setBackground(states); LinearLayout topRow = new LinearLayout(activity); topRow.setGravity(Gravity.CENTER_VERTICAL);
            ImageView logo = new ImageView(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setVisibility(GONE); topRow.addView(logo, new LayoutParams(dp(22), dp(22)));
            TextView channel = text(r.optString("name"), 12); channel.setMaxLines(1); channel.setGravity(Gravity.CENTER_VERTICAL); LayoutParams cp=new LayoutParams(0,dp(26),1); cp.setMargins(dp(5),0,0,0); topRow.addView(channel,cp); card.addView(topRow,new LayoutParams(-1,dp(28)));
            card.addView(text(r.optString("service"), 10)); card.addView(text(r.optString("program", "Guide unavailable"), 10));
            card.setContentDescription(r.optString("name") + ", " + r.optString("service") + ", " + r.optString("program"));
            // The scroll is posted so the card's left edge is read after layout, keeping an 8dp
            // margin and never scrolling below 0.
            int index = buttons.size(); card.setOnFocusChangeListener((v, focused) -> { if (focused) { selected = index; scroll.post(() -> scroll.smoothScrollTo(Math.max(0, v.getLeft()-dp(8)), 0)); } });
            card.setOnClickListener(v -> tune.accept(ref)); LayoutParams lp = new LayoutParams(dp(132), dp(88)); lp.setMargins(0, dp(6), dp(8), 0); cards.addView(card, lp); buttons.add(card);
            // Only the first eight cards request a logo, which caps network work per rebuild.
            String logoUrl = r.optString("logo"); if (index < 8 && !logoUrl.isEmpty()) loadLogo(logoUrl, logo, expected);
        }
        if (buttons.isEmpty()) { TextView empty = text("No previous channels yet.", 14); empty.setPadding(dp(12), dp(15), dp(12), dp(15)); empty.setFocusable(true); cards.addView(empty); empty.requestFocus(); }
        else buttons.get(0).requestFocus();
    }
    /**
     * Clamps at both ends: with three cards and selected at 2, move(1) stays at 2.
     */
    void move(int delta) { if (buttons.isEmpty()) return; selected = Math.max(0, Math.min(buttons.size() - 1, selected + delta)); buttons.get(selected).requestFocus(); }
    void pick() { if (!buttons.isEmpty()) buttons.get(selected).performClick(); }
    /**
     * Clearing the queue drops tasks that haven't started; a task that is already running sees the
     * new generation at its next check and returns.
     */
    void cancelImages() { generation++; images.getQueue().clear(); }
    /**
     * shutdownNow also interrupts a running download, and loadLogo ignores any later requests.
     */
    void destroy() { cancelImages(); images.shutdownNow(); }
    void loadLogo(String expectedUrl, ImageView logo, int expectedGeneration) {
        if (images.isShutdown()) return;
        images.execute(() -> {
            try {
                // Checked before opening the connection so cancelled work skips the network
                // entirely.
                if (expectedGeneration != generation || Thread.currentThread().isInterrupted()) return;
                try (Net.Response response = Net.open(expectedUrl, null, 0, new URL(expectedUrl), 2500); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    if (response.status != 200) return; byte[] buffer = new byte[4096];
                    for (int n; (n = response.stream.read(buffer)) != -1;) {
                        if (expectedGeneration != generation || Thread.currentThread().isInterrupted()) return;
                        // Downloads over 256 KiB are abandoned, and the logo stays hidden.
                        bytes.write(buffer, 0, n); if (bytes.size() > 256 * 1024) return;
                    }
                    // A bounds-only decode first reads the image dimensions without allocating
                    // pixels, so empty or oversized images are rejected cheaply.
                    byte[] data = bytes.toByteArray(); BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options); if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 8192 || options.outHeight > 8192) return;
                    // The sample size doubles until the longest side fits 256: for a 1000-pixel
                    // side, 1000/1 and 1000/2 are too large, and 1000/4 = 250 stops at 4.
                    options.inSampleSize = 1; while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 256) options.inSampleSize *= 2;
                    options.inJustDecodeBounds = false; Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options); if (bitmap == null) return;
                    // Generation is checked again on the UI thread, because a rebuild may have
                    // happened after decoding and this ImageView may no longer be shown.
                    activity.runOnUiThread(() -> { if (expectedGeneration == generation) { logo.setImageBitmap(bitmap); logo.setVisibility(VISIBLE); } });
                }
            } catch (Exception ignored) { }
        });
    }
}
