/*
 * Shows two to four live channel streams at once in a full-screen dialog, each tile with its own
 * ExoPlayer, and only one tile's audio playing. show() builds the grid through tile(), which
 * creates, prepares and registers a player for each channel in the shared tiles list. It then
 * selects the first tile and starts every player. select() moves audio between tiles by enabling
 * or disabling the audio track type, and skips tiles whose player reported an error. Dismissing
 * the dialog, or calling close(), runs release() once to free every player before the caller's
 * onClose runs.
 */
package tv.veldedor;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Multiview {
    /**
     * Kept because the ExoPlayer builder, renderer factory, stream factory and player inflation
     * all take the activity, while views are built with the separate context below.
     */
    private final MainActivity activity;
    private final Context context;
    /**
     * Filled by tile() in channel order, so a tile's position here equals the index passed to
     * select().
     */
    private final List<Tile> tiles = new ArrayList<>();
    private AlertDialog dialog;
    /**
     * Set on the first release() so players are released only once, whether dismissal or close()
     * gets there first.
     */
    private boolean closed;

    Multiview(MainActivity activity) {
        this.activity = activity;
        // Falls back to the activity itself when there is no theater to supply a context.
        this.context = activity.theater == null ? activity : activity.theater.context();
    }

    /**
     * Throws before building anything when the count is out of range; a bad channel URL makes
     * tile() throw partway through the grid.
     */
    void show(JSONArray channels, Runnable onClose) throws Exception {
        int count = channels.length();
        if (count < 2 || count > 4) throw new IOException("Select two to four channels.");
        LinearLayout content = new LinearLayout(context);
        content.setBackgroundColor(Color.BLACK);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout controls = new LinearLayout(context);
        controls.setGravity(Gravity.END);
        Button close = new Button(context);
        close.setText("Close Multiview");
        // The dialog field is assigned further down, before show() makes this button clickable.
        close.setOnClickListener(view -> dialog.dismiss());
        controls.addView(close);
        content.addView(controls);
        // Two channels give one row of two and three give one row of three, while four give a
        // two-by-two grid with two columns per row.
        int columns = count == 2 || count == 3 ? count : 2;
        // Worked example with four channels: rows start at 0 and 2, and the inner loop stops at
        // min(row + 2, 4).
        for (int row = 0; row < count; row += columns) {
            LinearLayout rowLayout = new LinearLayout(context);
            // Zero height with weight 1 splits the screen height evenly between rows, and tiles
            // inside a row split its width the same way.
            content.addView(rowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            for (int index = row; index < Math.min(row + columns, count); index++) {
                rowLayout.addView(tile(channels.getJSONObject(index), index), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }
        dialog = new TheaterDialogBuilder(activity).setView(content).create();
        // Each way of closing ends up here, so releasing players and notifying the caller happen
        // in one place.
        dialog.setOnDismissListener(ignored -> {
            release();
            onClose.run();
        });
        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.getDecorView().setSystemUiVisibility(4102);
        dialog.show();
        // Sized after show(), once the dialog window exists, so the grid fills the whole screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Selecting index 0 labels every tile and leaves only the first tile's audio on, which
        // matches how tile() set up the tracks.
        select(0);
        tiles.get(0).selector.requestFocus();
        // Players are prepared in tile() but only start here, after the dialog is visible.
        for (Tile tile : tiles) tile.player.play();
    }

    private FrameLayout tile(JSONObject channel, int index) throws Exception {
        Uri uri = Uri.parse(channel.getString("url"));
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme) && !"content".equals(scheme)) {
            throw new IOException("This channel cannot be opened in Multiview.");
        }
        // Decoder fallback lets playback try another decoder when the preferred one fails. The
        // load control keeps a 4 to 12 second buffer, so several streams together hold less data.
        ExoPlayer player = new ExoPlayer.Builder(activity, new DefaultRenderersFactory(activity).setEnableDecoderFallback(true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(activity.streamFactory(uri, channel.optJSONObject("headers"))))
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(4_000, 12_000, 1_000, 2_000).build()).build();
        // Controls are hidden because each tile only has its selector button for input.
        PlayerView surface = activity.inflateTheaterPlayer(context);
        surface.setUseController(false);
        surface.setPlayer(player);
        Button selector = new Button(context);
        selector.setSingleLine(true);
        selector.setAllCaps(false);
        selector.setTextColor(Color.WHITE);
        selector.setBackground(buttonBackground());
        // A channel without a title at index 2 is labelled "Channel 3".
        String title = channel.optString("title", "Channel " + (index + 1));
        Tile tile = new Tile(player, surface, selector, title);
        tiles.add(tile);
        // The index is captured per tile, so a click selects the tile that was tapped.
        selector.setOnClickListener(ignored -> select(index));
        FrameLayout tileLayout = new FrameLayout(activity);
        tileLayout.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        tileLayout.addView(selector, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // Only the first tile starts with audio; the others stay muted until selected.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setMaxVideoSize(1280, 720).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, index != 0).build());
        // The false argument leaves audio focus alone, so the players do not compete for focus
        // with each other.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).build(), false);
        // An error is shown on the tile's own button and marks it failed, so select() and
        // setVisible() skip it from then on.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                tile.failed = true;
                tile.selector.setText(tile.title + " · " + error.getErrorCodeName());
            }
        });
        player.setMediaItem(MediaItem.fromUri(uri));
        player.prepare();
        return tileLayout;
    }

    private StateListDrawable buttonBackground() {
        StateListDrawable drawable = new StateListDrawable();
        // The focused state is added first because a StateListDrawable uses the first entry that
        // matches, and the empty state list matches any state.
        for (boolean focused : new boolean[] {true, false}) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(focused ? 0xff23678a : 0xda111925);
            drawable.addState(focused ? new int[] {android.R.attr.state_focused} : new int[0], shape);
        }
        return drawable;
    }

    private void select(int selectedIndex) {
        // Clicking a failed tile changes nothing, so the error text stays and audio remains where
        // it was.
        if (tiles.get(selectedIndex).failed) return;
        for (int index = 0; index < tiles.size(); index++) {
            Tile tile = tiles.get(index);
            if (tile.failed) continue;
            tile.player.setTrackSelectionParameters(tile.player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, index != selectedIndex).build());
            tile.selector.setText(tile.title + (index == selectedIndex ? " · Audio on" : " · Select audio"));
        }
    }

    /**
     * Pauses or resumes every working tile without releasing it, so streams resume when the screen
     * becomes visible again.
     */
    void setVisible(boolean visible) {
        for (Tile tile : tiles) {
            tile.player.setPlayWhenReady(visible && !tile.failed);
        }
    }

    /**
     * Dismissing a showing dialog leads to release() through the dismiss listener, while a dialog
     * never shown or already hidden is released directly.
     */
    void close() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        else release();
    }

    private void release() {
        if (closed) return;
        closed = true;
        for (Tile tile : tiles) {
            // Detaching the view from its player before release keeps the view from holding a
            // released player.
            tile.surface.setPlayer(null);
            tile.player.release();
        }
        tiles.clear();
    }

    private static final class Tile {
        final ExoPlayer player;
        final PlayerView surface;
        final Button selector;
        final String title;
        /**
         * Written by the player's error callback and read by select() and setVisible().
         */
        boolean failed;

        Tile(ExoPlayer player, PlayerView surface, Button selector, String title) {
            this.player = player;
            this.surface = surface;
            this.selector = selector;
            this.title = title;
        }
    }
}
