/*
 * Moves the activity's main view tree onto a virtual display whose surface comes from a native
 * renderer, and runs that renderer on its own thread. A second virtual display, built lazily from
 * another native surface, hosts the cinema and seat settings widgets. Callbacks from the renderer
 * (surfaces, visibility, pointer rays, keys, commands) are posted to the main thread through one
 * handler, and only there do views change. start loads the library and launches the thread; the
 * native surface must arrive before a visibility callback can attach the display; the thread's
 * cleanup post detaches everything and hands the view tree back to the activity.
 */
package tv.veldedor;

import android.app.AlertDialog;
import android.app.Presentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class TheaterHost {
    final MainActivity activity;
    /**
     * Every piece of view work requested from the renderer thread is posted through this
     * main-looper handler.
     */
    private final Handler main=new Handler(Looper.getMainLooper());
    private Presentation presentation;
    private FrameLayout presentationRoot;
    private VirtualDisplay virtualDisplay;
    private Surface surface;
    /**
     * running stays true from start until the renderer thread's cleanup post clears it; closing is
     * set by destroy and never cleared, so after destroy start, resume and the posted callbacks
     * all return early.
     */
    private volatile boolean running, closing;
    /**
     * pause sets this and stop clears it; the delayed relaunch in resume clears it before calling
     * start, so one resume leads to at most one relaunch.
     */
    private boolean resumeWanted=true;
    /**
     * Recorded by suspend and read by attach, so playback restarts when the surface comes back
     * only if it was playing when the display was hidden.
     */
    private boolean wasPlaying;
    /**
     * Down time shared by every synthesized event on both displays; updated only on ACTION_DOWN so
     * the later MOVE and UP events carry the same down time.
     */
    private long touchDown;
    /**
     * Written on the renderer thread (caught throwable, onNativeError) and on the main thread
     * (attach failure); a non-null value makes the cleanup post show the error dialog.
     */
    private String failure;
    private PointerView pointer;
    /**
     * Panel hover coalescing: the volatile fields hold the latest position and the flag allows at
     * most one pending hover post at a time.
     */
    private final AtomicBoolean panelPointerQueued = new AtomicBoolean();
    private volatile float panelHoverX = -1f, panelHoverY = -1f;
    /**
     * One pointer overlay per dialog window, added lazily; weak keys let a dismissed window be
     * collected, and detach clears the map.
     */
    private final WeakHashMap<Window, PointerView> dialogPointers = new WeakHashMap<>();
    private final AtomicBoolean pointerQueued = new AtomicBoolean();
    private volatile float hoverX = -1f, hoverY = -1f;
    private volatile String inputStatus = "Checking controller input";
    private Presentation panelPresentation;
    private VirtualDisplay panelDisplay;
    private Surface panelSurface;
    /**
     * While true, cinema pointer events with a non-negative x are dropped so the ray only drives
     * the settings panel.
     */
    private boolean panelOpen;

    /**
     * One-time lighting migration: when lightingRevision is below 2 the stored light is scaled by
     * 0.1 and clamped to 0..1, e.g. the old default 0.8 becomes 0.08, matching the default used by
     * configure and settings; revision 2 is then saved so it never runs again.
     */
    TheaterHost(MainActivity activity) {
        this.activity = activity;
        SharedPreferences p=activity.getSharedPreferences("theater",0);
        if (p.getInt("lightingRevision", 0) < 2) {
            float old=p.getFloat("light",0.8f);
            p.edit().putFloat("light", Math.max(0f, Math.min(1f, old * 0.1f)))
                .putInt("lightingRevision", 2).apply();
        }
    }

    /**
     * True only between attach creating the cinema presentation and detach dismissing it; context
     * falls back to the activity and windowToken to null while inactive.
     */
    boolean active() { return presentation != null; }
    Context context() { return presentation == null ? activity : presentation.getContext(); }
    IBinder windowToken() { return presentation == null ? null : presentation.getWindow().getDecorView().getWindowToken(); }

    void start() {
        // Refuses a second renderer thread while one still runs, and any start after destroy.
        if (running || closing) return;
        // If the library cannot load, an error dialog is shown and running stays false, so
        // configure and the stop methods do nothing.
        try { System.loadLibrary("wulver_theater"); }
        catch (UnsatisfiedLinkError e) {
            new AlertDialog.Builder(activity).setTitle("Theater could not start")
                .setMessage("The native theater renderer could not be loaded.").setCancelable(false)
                .setPositiveButton("Return to player", (d,w)->activity.returnToPlayer()).show();
            return;
        }
        // running must be set before configure, which returns early unless running, so the stored
        // settings reach the renderer before nativeRun starts.
        running = true;
        failure = null;
        configure(false);
        // nativeRun blocks on this thread for the renderer's whole lifetime; any throwable is
        // turned into a failure message, and the finally block always posts cleanup to the main
        // thread.
        new Thread(() -> { try { nativeRun(); } 
            catch (Throwable e) { failure = "VR initialization failed: " + e.getMessage(); } finally { main.post(()->{
                detach();
                running = false;
                // The error dialog appears only when the renderer ended with a failure and the
                // activity is neither closing nor finishing; a normal stop ends silently.
                if (!closing && !activity.isFinishing() && failure != null)
                    new AlertDialog.Builder(activity).setTitle("Theater could not start").setMessage(failure)
                        .setCancelable(false).setPositiveButton("Return to player", (d,w)->activity.returnToPlayer()).show();
            }); } }, "Wulver-OpenXR").start();
    }

    /**
     * stop and pause both ask the renderer to end; they differ only in whether a later resume
     * relaunches it.
     */
    void stop() { resumeWanted=false; if (running) nativeStop(); }
    void pause() { resumeWanted=true; if (running) nativeStop(); }
    /**
     * Relaunch is deferred by 250 ms and every condition is checked again; if the previous
     * renderer has not finished yet, running is still true and resume calls itself, polling every
     * 250 ms until the cleanup post clears running, then clears resumeWanted and starts.
     */
    void resume() {
        if (!resumeWanted || closing) return;
        main.postDelayed(() -> {
            if (!resumeWanted || closing || activity.isFinishing() || !activity.foreground) return;
            if (running) resume();
            else {
                resumeWanted=false;
                start();
            }
        },250);
    }
    /**
     * closing is set first so posted callbacks bail out; detach runs now and again from the
     * thread's cleanup post, where the null display fields make the guarded release steps skip and
     * closing keeps the view tree from being handed back.
     */
    void destroy() { closing=true; resumeWanted=false; if (running) nativeStop(); detach(); }

    /**
     * No-op unless running; reads the theater preferences with defaults width 8, distance 8, light
     * 0.08, seat 0 and passes recenter through unchanged.
     */
    void configure(boolean recenter) {
        if (!running) return;
        SharedPreferences p=activity.getSharedPreferences("theater",0);
        nativeConfigure(p.getFloat("width",8f),p.getFloat("distance",8f),p.getFloat("light",.08f),p.getInt("seat",0),recenter);
    }

    /**
     * Stored for attach, which does nothing while this is null; a new surface is picked up on the
     * next visible callback.
     */
    void onNativeSurface(Surface s) { surface = s; }

    /**
     * ensurePanelDisplay throws until this has been set; releasePanel clears it again.
     */
    void onNativePanelSurface(Surface s) { panelSurface = s; }

    /**
     * Both panel accessors dereference panelPresentation, so ensurePanelDisplay must have run
     * first.
     */
    Context panelContext() { return panelPresentation.getContext(); }

    IBinder panelWindowToken() { return panelPresentation.getWindow().getDecorView().getWindowToken(); }

    /**
     * Idempotent; throws IllegalStateException while the cinema is inactive or the panel surface
     * has not arrived, which onNativeCommand swallows. Creates a 900×1440 display at 220 dpi with
     * presentation and own-content-only flags.
     */
    private void ensurePanelDisplay() {
        if (panelPresentation != null) return;
        if (!active() || panelSurface == null) throw new IllegalStateException("The theater settings display is still opening");
        DisplayManager dm=(DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        panelDisplay=dm.createVirtualDisplay("Prometheus theater settings", 900, 1440, 220,
            panelSurface, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
            | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        if (panelDisplay == null) throw new IllegalStateException("Could not create the theater settings display");
        panelPresentation=new Presentation(activity, panelDisplay.getDisplay());
        FrameLayout root=new FrameLayout(panelPresentation.getContext());
        root.setBackgroundColor(Color.rgb(16,12,15));
        panelPresentation.setContentView(root);
        panelPresentation.setCancelable(false);
        Window window=panelPresentation.getWindow();
        // Not focusable, so key focus stays with the activity, where onNativeKey delivers keys;
        // not touch modal, so touches outside the window pass on.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        panelPresentation.show();
        // Fill the dedicated settings display edge to edge.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.rgb(16,12,15)));
        window.getDecorView().setPadding(0,0,0,0);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Tells a running renderer whether to show the panel; on close every dialog overlay is set to
     * -1, which PointerView draws as nothing.
     */
    void setPanelOpen(boolean open) {
        panelOpen = open;
        if (running) nativePanelVisible(open);
        if (!open)
            for (PointerView v : dialogPointers.values()) {
                v.x=-1; v.y=-1; v.invalidate();
            }
    }

    /**
     * Settings widgets are built on the panel display's context, so they take its 220 dpi metrics
     * and compact sizes dialogs from its dimensions.
     */
    private Context settingsContext() { return panelContext(); }

    /**
     * The surface is detached before the presentation is dismissed and the display released;
     * clearing panelSurface makes ensurePanelDisplay throw until the renderer supplies a new one.
     */
    private void releasePanel() {
        setPanelOpen(false);
        if (panelDisplay != null) panelDisplay.setSurface(null);
        if (panelPresentation != null) { panelPresentation.dismiss(); panelPresentation=null; }
        if (panelDisplay != null) { panelDisplay.release(); panelDisplay=null; }
        panelSurface=null;
    }

    // Called from the native thread; blocks until the main thread has attached or suspended the cinema display.
    void onNativeVisibility(boolean visible) {
        // The posted block counts the latch down in finally, so it is released even when closing,
        // or when attach or suspend throws.
        CountDownLatch done = new CountDownLatch(1);
        main.post(() -> {
            try { if (closing) return; if (visible) attach(); else suspend(); }
            catch (Throwable e) { failure = "Cinema display: " + e.getMessage(); nativeStop(); }
            finally { done.countDown(); }
        });
        // Waits at most 4 seconds; a timeout or interrupt is raised as IllegalStateException back
        // to the native caller instead of blocking the renderer indefinitely.
        try { if (!done.await(4, TimeUnit.SECONDS)) throw new IllegalStateException("The cinema display did not respond"); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IllegalStateException(e); }
    }

    /**
     * Two paths: if the display already exists it only gets the new surface back and playback
     * resumes when it was playing; otherwise a 1920×1080 display at 160 dpi and its presentation
     * are built once.
     */
    private void attach() {
        if (surface == null || closing) return;
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(surface);
            if (wasPlaying && activity.player != null) activity.player.play();
            activity.setMultiviewVisible(true);
            return;
        }
        DisplayManager dm=(DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        virtualDisplay=dm.createVirtualDisplay("Prometheus cinema",1920,1080,160,surface,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        if (virtualDisplay == null) throw new IllegalStateException("Could not create the cinema display");
        presentation=new Presentation(activity,virtualDisplay.getDisplay());
        presentationRoot=new FrameLayout(presentation.getContext());
        presentationRoot.setBackgroundColor(Color.BLACK);
        // A view can have only one parent, so the activity's root is detached from wherever it
        // sits before being moved into the presentation.
        ViewGroup old=(ViewGroup) activity.root.getParent(); if(old!=null) old.removeView(activity.root);
        presentationRoot.addView(activity.root,new FrameLayout.LayoutParams(-1,-1));
        // Overlay that draws the controller pointer above the main view tree.
        pointer = new PointerView(presentation.getContext());
        presentationRoot.addView(pointer,new FrameLayout.LayoutParams(-1,-1));
        // The pointer overlay was added after the main tree, so it draws above it.
        presentation.setContentView(presentationRoot);
        presentation.setCancelable(false);
        presentation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        presentation.show();
        presentation.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        presentation.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        presentation.getWindow().getDecorView().setPadding(0,0,0,0);
        presentation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        presentation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        presentation.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Let the WebView lay itself out again for the new display.
        activity.web.setInitialScale(100);
        // The WebView takes focus so keys dispatched to the activity reach it on the new display.
        activity.web.requestFocus();
        activity.web.evaluateJavascript("window.dispatchEvent(new Event('resize'))",null);
    }

    /**
     * Keeps the virtual display and presentation and only drops the surface, so attach can reuse
     * them; the player's play-when-ready state is remembered before pausing.
     */
    private void suspend() {
        activity.setMultiviewVisible(false);
        if (activity.player!=null) { wasPlaying=activity.player.getPlayWhenReady(); activity.player.pause(); }
        if (virtualDisplay!=null) virtualDisplay.setSurface(null);
    }

    /**
     * Dialogs and the panel are torn down first, then the cinema surface is detached; the root is
     * removed from presentationRoot before dismissal so it can be given back to the activity.
     */
    private void detach() {
        activity.closeMultiview(); if (activity.theaterDialog!=null && activity.theaterDialog.isShowing()) activity.theaterDialog.dismiss();
        dialogPointers.clear();
        releasePanel();
        if (virtualDisplay!=null) virtualDisplay.setSurface(null);
        if (presentationRoot!=null) presentationRoot.removeView(activity.root);
        if (presentation!=null) { presentation.dismiss(); presentation=null; }
        if (virtualDisplay!=null) { virtualDisplay.release(); virtualDisplay=null; }
        presentationRoot=null; pointer = null; surface=null;
        // Give the main view tree back to the activity unless it is closing or destroyed.
        if (!closing && !activity.isDestroyed()) {
            // The root is detached from any parent again before setContentView, which needs a
            // parentless view.
            ViewGroup tree=(ViewGroup) activity.root.getParent(); if (tree!=null) tree.removeView(activity.root);
            activity.setContentView(activity.root);
            if (activity.web!=null) activity.web.evaluateJavascript("window.dispatchEvent(new Event('resize'))",null);
        }
    }

    void onNativeStatus(String inputStatus) {this.inputStatus=inputStatus;}
    /**
     * Records the message for the cleanup dialog and keeps a timestamped copy in the health
     * preferences; it does not stop the renderer itself.
     */
    void onNativeError(String message) {
        failure=message;
        activity.getSharedPreferences("health",0).edit().putString("lastFailure","VR: "+message)
            .putLong("at",System.currentTimeMillis()).apply();
    }

    void onNativePointer(float x,float y,int action) {
        // Values at or above 4096 address the settings dialog on the separate panel display;
        // lower values go to the cinema display.
        if (x >= 4096f) {
            // For example x = 4596 becomes px = 500 on the panel display.
            final float px = x - 4096f;
            // Hover moves are coalesced: the latest position goes into the volatile fields and
            // compareAndSet lets only one post wait; the post clears the flag before reading, so a
            // newer move arriving during it queues another. Other actions are posted with their
            // own captured values, so none are dropped.
            if (action == MotionEvent.ACTION_HOVER_MOVE) {
                panelHoverX = px; panelHoverY = y;
                if (panelPointerQueued.compareAndSet(false, true))
                    main.post(() -> { panelPointerQueued.set(false); panelPointer(panelHoverX,panelHoverY,MotionEvent.ACTION_HOVER_MOVE); });
            } else main.post(() -> panelPointer(px,y,action));
            return;
        }
        // A negative x on the cinema also posts a hidden position to the panel, clearing the panel
        // overlay when the ray leaves the panel.
        if (x<0f) main.post(() -> panelPointer(-1f,-1f,MotionEvent.ACTION_HOVER_MOVE));
        if (action == MotionEvent.ACTION_HOVER_MOVE) {
            hoverX = x; hoverY = y;
            if (pointerQueued.compareAndSet(false, true))
                main.post(() -> { pointerQueued.set(false); pointer(hoverX, hoverY, MotionEvent.ACTION_HOVER_MOVE); });
        } else main.post(() -> pointer(x,y,action));
    }

    /**
     * Panel events are dropped unless the cinema is active, the panel is open and a theater dialog
     * is showing.
     */
    private void panelPointer(float x,float y,int action) {
        if (!active() || closing || !panelOpen
                || activity.theaterDialog == null || !activity.theaterDialog.isShowing()) return;
        Window window = activity.theaterDialog.getWindow();
        if (window == null) return;
        dispatchPointer(window, x, y, action);
    }

    /**
     * Turns display coordinates into window-local ones by subtracting the decor view's screen
     * position: with the decor at (16,16), a ray at (500,300) becomes (484,284). The overlay is
     * added lazily when the decor is a FrameLayout; negative coordinates hide it and send no
     * event.
     */
    private void dispatchPointer(Window window, float sourceX, float sourceY, int action) {
        View root = window.getDecorView();
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        PointerView chrome = dialogPointers.get(window);
        if (chrome == null && root instanceof FrameLayout) {
            chrome = new PointerView(window.getContext());
            ((FrameLayout) root).addView(chrome, new FrameLayout.LayoutParams(-1, -1));
            dialogPointers.put(window, chrome);
        }
        if (chrome != null) {
            chrome.x = sourceX < 0f ? -1f : sourceX - location[0];
            chrome.y = sourceY < 0f ? -1f : sourceY - location[1];
            chrome.invalidate();
        }
        if (sourceX < 0f || sourceY < 0f) return;
        long when = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) touchDown = when;
        // Events are built with meta state 0 and recycled in finally even if dispatch throws.
        MotionEvent event = MotionEvent.obtain(touchDown, when, action,
            sourceX - location[0], sourceY - location[1], 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        try {
            // Hover moves go through generic motion dispatch; down, move and up go through touch
            // dispatch.
            if (action == MotionEvent.ACTION_HOVER_MOVE) root.dispatchGenericMotionEvent(event);
            else root.dispatchTouchEvent(event);
        } finally { event.recycle(); }
    }

    private void pointer(float x,float y,int action) {
        // While the panel is open only negative positions get through, so the cinema overlay can
        // still be hidden but nothing is clicked.
        if (!active() || closing || (panelOpen && x >= 0f)) return;
        // The overlay is updated before the negative check, so a negative position hides it.
        if (pointer != null) { pointer.x = x; pointer.y = y; pointer.invalidate(); }
        if (x < 0f || y < 0f) return;
        long when = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) touchDown = when;
        MotionEvent event = MotionEvent.obtain(touchDown, when, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        try {
            // Events normally target the presentation's decor view; when a theater dialog is
            // showing they are moved into that dialog's local coordinates and its own overlay is
            // updated, while the cinema overlay keeps raw coordinates.
            View target = presentation.getWindow().getDecorView();
            if (activity.theaterDialog != null && activity.theaterDialog.isShowing()) {
                Window dialogWindow = activity.theaterDialog.getWindow();
                target = dialogWindow.getDecorView();
                int[] location = new int[2];
                target.getLocationOnScreen(location);
                event.offsetLocation(-location[0], -location[1]);
                PointerView chrome = dialogPointers.get(dialogWindow);
                if (chrome == null && target instanceof FrameLayout) {
                    chrome = new PointerView(context());
                    ((FrameLayout) target).addView(chrome, new FrameLayout.LayoutParams(-1, -1));
                    dialogPointers.put(dialogWindow, chrome);
                }
                if (chrome != null) { chrome.x = x - location[0]; chrome.y = y - location[1]; chrome.invalidate(); }
            }
            if (action == MotionEvent.ACTION_HOVER_MOVE) target.dispatchGenericMotionEvent(event);
            else target.dispatchTouchEvent(event);
        } finally { event.recycle(); }
    }

    void onNativeKey(int keyCode) {
        // Each native key becomes a down and up pair dispatched through the activity on the main
        // thread.
        main.post(() -> {
            if (closing) return;
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        });
    }

    /**
     * The command value is not used; any command opens settings, and only when no theater dialog
     * is showing. A command that comes before the panel surface opens nothing.
     */
    void onNativeCommand(int command) {
        main.post(() -> { if (!closing && (activity.theaterDialog == null || !activity.theaterDialog.isShowing())) try { settings(); } catch (IllegalStateException opening) {} });
    }

    void settings() {
        if (!active() || closing) return;
        // Any showing theater dialog is replaced rather than stacked.
        if(activity.theaterDialog!=null && activity.theaterDialog.isShowing()) activity.theaterDialog.dismiss();
        ensurePanelDisplay();
        SharedPreferences p=activity.getSharedPreferences("theater",0);
        LinearLayout content=new LinearLayout(new ContextThemeWrapper(settingsContext(), R.style.PrometheusDialogTheme));
        content.setOrientation(LinearLayout.VERTICAL); content.setPadding(28,18,28,18);
        TextView help=new TextView(settingsContext());
        help.setText("Settings stay beside the movie. Point and click, or use the thumbstick. B / Y closes this panel.");
        help.setTextColor(Color.rgb(174,186,204)); help.setTextSize(13); content.addView(help);
        slider(content,"Screen width",5,11,p.getFloat("width",8f),"width");
        slider(content,"Screen distance",5,11,p.getFloat("distance",8f),"distance");
        SeekBar[] lightHolder=new SeekBar[1];
        lightHolder[0]=slider(content,"Room lighting",0,1,p.getFloat("light",.08f),"light");
        LinearLayout presetRow=new LinearLayout(settingsContext()); content.addView(presetRow);
        // Presets set the lighting slider instead of the preferences, so saving and configuring
        // both go through the slider's listener.
        lightingPreset(presetRow,lightHolder[0],"Lights off",0);
        lightingPreset(presetRow,lightHolder[0],"Barely lit",2);
        LinearLayout presetRow2=new LinearLayout(settingsContext()); content.addView(presetRow2);
        lightingPreset(presetRow2,lightHolder[0],"Movie dim",8);
        lightingPreset(presetRow2,lightHolder[0],"House lights",65);
        Button seat=new Button(new ContextThemeWrapper(settingsContext(), R.style.PrometheusDialogTheme));
        seat.setText("Change seat"); content.addView(seat);
        // The settings dialog is dismissed before the seat dialog is built on the same panel.
        seat.setOnClickListener(v -> { if (activity.theaterDialog != null) activity.theaterDialog.dismiss(); seatSettings(); });
        ScrollView scroll=new ScrollView(settingsContext()); scroll.addView(content);
        // Recenter sends the saved settings with recenter true; Keep watching only dismisses.
        AlertDialog dialog=new TheaterDialogBuilder(activity, true).setTitle("Cinema settings").setView(scroll)
            .setPositiveButton("Recenter seat", (d,w)->configure(true))
            .setNeutralButton("Exit theater", (d,w)->activity.requestTheaterExit())
            .setNegativeButton("Keep watching",null).create();
        // compact runs after show, when the dialog window exists, and also marks the panel open.
        dialog.show(); compact(dialog);
    }

    private void lightingPreset(LinearLayout row,SeekBar target,String label,int percent) {
        Button button=new Button(new ContextThemeWrapper(settingsContext(), R.style.PrometheusDialogTheme));
        // Percent times ten matches the 0..1000 lighting slider: 8 gives progress 80, which the
        // listener turns into 0.08, shown as 8.0%. Setting the value already shown fires no
        // change.
        button.setText(label); button.setOnClickListener(v->target.setProgress(percent*10));
        row.addView(button,new LinearLayout.LayoutParams(0,-2,1));
    }

    private void seatSettings() {
        ensurePanelDisplay();
        SharedPreferences p=activity.getSharedPreferences("theater",0);
        LinearLayout content=new LinearLayout(new ContextThemeWrapper(settingsContext(), R.style.PrometheusDialogTheme));
        content.setOrientation(LinearLayout.VERTICAL); content.setPadding(28,18,28,18);
        TextView selected=new TextView(settingsContext()); selected.setTextColor(Color.rgb(236,241,248)); selected.setTextSize(16); content.addView(selected);
        // Reads the saved seat on every run and clamps it before indexing NAMES, so the label
        // follows every button.
        Runnable refresh=()->selected.setText("Seat: "+TheaterSeats.NAMES[TheaterSeats.clamp(p.getInt("seat",0))]); refresh.run();
        TextView hint=new TextView(settingsContext()); hint.setText("Move between seats toward the screen, back, or side to side. Your position is saved.");
        hint.setTextColor(Color.rgb(174,186,204)); content.addView(hint);
        // Step-by-step movement pad; the rows below jump directly to any seat.
        LinearLayout front=new LinearLayout(settingsContext()); front.setOrientation(LinearLayout.VERTICAL); content.addView(front);
        seatMoveButton(front,"Forward toward screen",-1,0,p,refresh);
        LinearLayout middle=new LinearLayout(settingsContext()); front.addView(middle);
        seatMoveButton(middle,"Left",0,-1,p,refresh); seatMoveButton(middle,"Right",0,1,p,refresh);
        seatMoveButton(front,"Back toward rear",1,0,p,refresh);
        String[] rowNames={"Front row","Middle row","Rear row"}; String[] sideNames={"Far L","Left","Center","Right","Far R"};
        // rowNames has three entries and each row reads five columns, so TheaterSeats.ROWS must
        // have at most three rows of at least five seats.
        for(int r=0;r<TheaterSeats.ROWS.length;r++) {
            TextView title=new TextView(settingsContext()); title.setText(rowNames[r]); title.setTextColor(Color.rgb(231,176,96)); content.addView(title);
            LinearLayout row=new LinearLayout(settingsContext()); content.addView(row);
            for(int c=0;c<5;c++) {
                final int seat=TheaterSeats.ROWS[r][c];
                Button b=new Button(new ContextThemeWrapper(settingsContext(), R.style.PrometheusDialogTheme)); b.setText(sideNames[c]);
                b.setContentDescription(TheaterSeats.NAMES[seat]);
                b.setTextSize(11); b.setMinWidth(0); b.setMinimumWidth(0);
                // A direct pick saves the seat, recenters the view and refreshes the label.
                b.setOnClickListener(v->{p.edit().putInt("seat",seat).apply(); configure(true); refresh.run();});
                row.addView(b,new LinearLayout.LayoutParams(0,-2,1));
            }
        }
        ScrollView scroll=new ScrollView(settingsContext()); scroll.addView(content);
        AlertDialog dialog=new TheaterDialogBuilder(activity, true).setTitle("Choose your seat").setView(scroll)
            .setPositiveButton("Keep watching",null).setNegativeButton("Cinema settings",(d,w)->settings()).create();
        dialog.show(); compact(dialog);
    }

    private void seatMoveButton(LinearLayout row,String label,int dr,int dc,SharedPreferences p,Runnable refresh) {
        Button button=new Button(new ContextThemeWrapper(settingsContext(), R.style.PrometheusDialogTheme));
        button.setText(label);
        // The seat is saved and recentered only when move changes it, so a step past an edge does
        // nothing.
        button.setOnClickListener(v -> {
            int current=TheaterSeats.clamp(p.getInt("seat",0));
            int next=TheaterSeats.move(current,dr,dc);
            if(next!=current){ p.edit().putInt("seat",next).apply(); configure(true); refresh.run(); }
        });
        // In horizontal rows buttons share the width equally (zero width, weight 1); in vertical
        // columns they span the full width.
        row.addView(button,new LinearLayout.LayoutParams(row.getOrientation()==LinearLayout.HORIZONTAL?0:-1,-2,
            row.getOrientation()==LinearLayout.HORIZONTAL?1:0));
    }

    /**
     * Sizes the dialog to the panel metrics minus 32 pixels, e.g. 900×1440 gives 868×1408,
     * centered, and opens the panel for every settings or seat dialog.
     */
    private void compact(AlertDialog dialog) {
        Window w=dialog.getWindow(); if (w==null) return;
        DisplayMetrics dm=settingsContext().getResources().getDisplayMetrics();
        // No dimming; the dialog nearly fills the panel display.
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setBackgroundDrawable(new ColorDrawable(Color.rgb(23,16,20)));
        w.setLayout(dm.widthPixels-32,dm.heightPixels-32); w.setGravity(Gravity.CENTER); setPanelOpen(true);
    }

    /**
     * Maps a float range onto integer progress and back: width 8 on 5..11 with max 100 gives 50,
     * and 50 maps back to 5 + 6·50/100 = 8.0. Every change, including one set by code, saves the
     * value and reconfigures without recentering.
     */
    private SeekBar slider(LinearLayout parent,String name,float min,float max,float value,String key) {
        TextView label=new TextView(settingsContext()); label.setTextColor(Color.rgb(236,241,248)); label.setTextSize(15);
        parent.addView(label);
        SeekBar bar=new SeekBar(new ContextThemeWrapper(settingsContext(), R.style.PrometheusDialogTheme));
        boolean light="light".equals(key);
        // Lighting gets finer steps (0.1%) than the distance sliders.
        bar.setMax(light ? 1000 : 100);
        // One key step is 1/1000 of the lighting range (0.1%) or 5/100 of a distance range, which
        // is 0.3 m over 5..11.
        bar.setKeyProgressIncrement(light ? 1 : 5);
        bar.setProgress(Math.round((value-min)/(max-min)*bar.getMax()));
        bar.setContentDescription(name);
        parent.addView(bar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,60));
        // Lighting is shown as a percentage with one decimal (0.08 → 8.0%) and the other sliders
        // in metres (8 → 8.0 m).
        Consumer<Float> show=v->label.setText(name+" · "+(light?String.format(Locale.US,"%.1f%%",v*100f):String.format(Locale.US,"%.1f m",v)));
        show.accept(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override public void onProgressChanged(SeekBar s,int p,boolean u){float v=min+(max-min)*p/s.getMax();show.accept(v);
                activity.getSharedPreferences("theater",0).edit().putFloat(key,v).apply();configure(false);}
            @Override public void onStartTrackingTouch(SeekBar s){} @Override public void onStopTrackingTouch(SeekBar s){}
        });
        return bar;
    }

    /**
     * nativeRun blocks its calling thread until the renderer ends; nativeStop is called from the
     * main thread's lifecycle methods and when attaching fails.
     */
    private native void nativeRun();
    private native void nativeStop();
    private native void nativeConfigure(float screenWidth,float distance,float lighting,int seat,boolean recenter);
    private native void nativePanelVisible(boolean visible);

    /**
     * Overlay that draws three concentric circles (radii 10, 6, 2) at x, y and draws nothing while
     * either is negative; it is neither clickable nor focusable and is hidden from accessibility.
     */
    static final class PointerView extends View {
        float x = -1f, y = -1f;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        PointerView(Context context) { super(context); setClickable(false); setFocusable(false); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            if (x < 0 || y < 0) return;
            paint.setColor(Color.argb(160, 0, 0, 0)); canvas.drawCircle(x, y, 10, paint);
            paint.setColor(Color.WHITE); canvas.drawCircle(x, y, 6, paint);
            paint.setColor(Color.rgb(255, 187, 88)); canvas.drawCircle(x, y, 2, paint);
        }
    }
}
