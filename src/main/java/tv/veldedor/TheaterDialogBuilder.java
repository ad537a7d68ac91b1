/*
 * Builds themed alert dialogs that, when the owning activity's theater is active, sit on the
 * theater's window or its side panel instead of the activity. The constructor picks the display
 * context. create() retargets the window, records the dialog on the owner as its current theater
 * dialog, and installs a dismiss listener that clears that record and still runs the caller's
 * listener. Every dialog, theater or not, is then styled by Theme.prepare.
 */
package tv.veldedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

final class TheaterDialogBuilder extends AlertDialog.Builder {
    private final MainActivity owner;
    /**
     * True targets the theater's panel context and panel window token; false targets the main
     * theater context and window token.
     */
    private final boolean besideScreen;
    /** The caller's dismiss listener, which the theater's own listener below runs too. */
    private DialogInterface.OnDismissListener dismissListener;

    TheaterDialogBuilder(Context context) {
        this(context, false);
    }

    TheaterDialogBuilder(Context context, boolean besideScreen) {
        super(new ContextThemeWrapper(displayContext(context, besideScreen), R.style.PrometheusDialogTheme));
        owner = context instanceof MainActivity ? (MainActivity) context : null;
        this.besideScreen = besideScreen;
    }

    /**
     * Returns the given context unchanged when it is not a MainActivity or has no theater, so
     * plain dialogs still build.
     */
    private static Context displayContext(Context context, boolean besideScreen) {
        if (context instanceof MainActivity) {
            TheaterHost host = ((MainActivity) context).theater;
            if (host != null) return besideScreen ? host.panelContext() : host.context();
        }
        return context;
    }

    @Override
    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Kept because create() replaces the dialog's dismiss listener in theater mode, which
        // would otherwise drop this one.
        dismissListener = listener;
        return super.setOnDismissListener(listener);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        if (owner != null && owner.theater != null && owner.theater.active()) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The attached-dialog type plus the token set below place the dialog on the
                // theater window, while not-focusable and not-touch-modal let input keep reaching
                // that window.
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.token = besideScreen ? owner.theater.panelWindowToken() : owner.theater.windowToken();
                window.setAttributes(attributes);
            }
            owner.theaterDialog = dialog;
            dialog.setOnDismissListener(dismissed -> {
                // Clears the record only if no newer theater dialog has replaced this one.
                if (owner.theaterDialog == dialog) {
                    owner.theaterDialog = null;
                    if (besideScreen) owner.theater.setPanelOpen(false);
                }
                if (dismissListener != null) dismissListener.onDismiss(dismissed);
            });
        }
        Theme.prepare(dialog, owner);
        return dialog;
    }
}
