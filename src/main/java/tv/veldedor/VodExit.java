/*
 * Shows at most one "Leave video?" confirmation per activity, tracked in a weak map so finished
 * activities are not kept alive. "Continue Watching" just closes it, and "Leave Video" calls
 * stopFromPlayer. The dismiss listener and dismiss(activity) both clear the map entry.
 */
package tv.veldedor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.WeakHashMap;

public final class VodExit {
    private static final WeakHashMap<Activity, AlertDialog> open = new WeakHashMap<>();
    public static void show(final MainActivity activity) {
        AlertDialog existing = open.get(activity);
        // A second call while the dialog is showing does nothing.
        if (existing != null && existing.isShowing()) return;
        if (activity.isFinishing()) return;
        final AlertDialog dialog = new TheaterDialogBuilder(activity)
            .setTitle("Leave video?")
            .setMessage("Continue watching, or leave this video?")
            .setNegativeButton("Continue Watching", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface ignored, int which) {}
            })
            .setPositiveButton("Leave Video", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface ignored, int which) { activity.stopFromPlayer(); }
            })
            .create();
        open.put(activity, dialog);
        // Touching outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // The identity check keeps an older dialog's dismissal from removing the entry of a
            // newer one.
            @Override public void onDismiss(DialogInterface ignored) { if (open.get(activity) == dialog) open.remove(activity); }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // Focus starts on "Continue Watching", so the default action keeps playing.
            @Override public void onShow(DialogInterface ignored) { if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus(); }
        });
        dialog.show();
    }
    /**
     * Removing the entry first means the dismiss listener finds nothing left to remove.
     */
    public static void dismiss(Activity activity) { AlertDialog dialog = open.remove(activity); if (dialog != null) dialog.dismiss(); }
}
