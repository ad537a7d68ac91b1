/*
 * Walks the user from a list of storage roots to a confirmed backup and reports the outcome
 * through Result. roots() leads to downloads(), permission() or directory(), and the file choices
 * there lead to read(), which parses the file and asks before finish() hands the backup over.
 * Listing and reading run on the executor. Each dialog is built on the UI thread and skipped once
 * the activity is destroyed. Cancel buttons, cancel listeners and unresolved dismissals end in
 * finish(null).
 */
package tv.veldedor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.json.JSONObject;

final class BackupBrowser {
    interface Result { void done(JSONObject backup); }

    final Activity activity;
    final Executor executor;
    final Result result;
    /**
     * Set by the first finish call. A Cancel press calls finish(null), and the dismiss listener
     * then calls it again because no item was chosen; this flag makes the second call do nothing.
     */
    boolean completed;
    BackupBrowser(Activity activity, Executor executor, Result result) {
        this.activity = activity; this.executor = executor; this.result = result;
    }
    void finish(JSONObject backup) {
        if (completed) return;
        completed = true;
        result.done(backup);
    }

    /**
     * Compares extensions in root-locale lower case, so "Backup.SQT" matches whatever the device
     * language is; a null name is rejected.
     */
    static boolean backupName(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".sqt") || lower.endsWith(".wulver") || lower.endsWith(".json");
    }
    static boolean backup(File file) { return file.isFile() && backupName(file.getName()); }
    /**
     * Keeps subfolders and backup files only; a null from listFiles, as for an unreadable folder,
     * becomes an empty list. The key !isDirectory sorts folders (false) before files, then names
     * ignore case, so b.json, a.sqt, Docs become Docs, a.sqt, b.json.
     */
    static List<File> children(File folder) {
        File[] files = folder.listFiles(file -> file.isDirectory() || backup(file));
        if (files == null) return Collections.emptyList();
        List<File> sorted = new ArrayList<>(Arrays.asList(files));
        sorted.sort(Comparator.comparing((File file) -> !file.isDirectory())
                .thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    void roots() {
        List<File> candidates = new ArrayList<>();
        // Downloads entries come from MediaStore; these folders and storage
        // volumes are browsed directly.
        candidates.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        candidates.add(Environment.getExternalStorageDirectory());
        for (File file : activity.getExternalFilesDirs(null)) if (file != null) candidates.add(file);
        // StorageVolume.getDirectory exists from API 30 and can be null for a volume with no
        // mounted path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (StorageVolume volume : activity.getSystemService(StorageManager.class).getStorageVolumes()) {
                if (volume.getDirectory() != null) candidates.add(volume.getDirectory());
            }
        }
        // Keyed by absolute path so a folder reached twice is listed once, at the position where
        // it was first added.
        LinkedHashMap<String, File> uniqueRoots = new LinkedHashMap<>();
        for (File file : candidates) uniqueRoots.put(file.getAbsolutePath(), file);
        List<File> existing = new ArrayList<>(uniqueRoots.values());
        // The MediaStore Downloads collection that downloads() queries exists from API 29.
        boolean offerDownloads = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        List<String> options = new ArrayList<>();
        if (offerDownloads) options.add("Backups saved to Downloads");
        options.add("Allow shared storage / USB access");
        for (File file : existing) options.add(file.getAbsolutePath());
        // One-element array so the click lambda can record that an item was chosen, letting the
        // dismiss listener tell a choice from a plain close.
        boolean[] resolved = {false};
        AlertDialog dialog = new TheaterDialogBuilder(activity).setTitle("Browse Prometheus backups")
                .setItems(options.toArray(new String[0]), (ignored, which) -> {
                    resolved[0] = true;
                    // With Downloads offered the rows are Downloads, access, then folders, so row
                    // 3 maps to 3 - 1 - 1 = existing.get(1); without it row 0 is access and row 2
                    // maps to existing.get(1).
                    if (offerDownloads && which == 0) downloads();
                    else if (which - (offerDownloads ? 1 : 0) == 0) permission();
                    else directory(existing.get(which - (offerDownloads ? 1 : 0) - 1));
                })
                .setNegativeButton("Cancel", (ignored, which) -> finish(null)).create();
        dialog.setOnDismissListener(ignored -> { if (!resolved[0]) finish(null); }); dialog.show();
    }

    /**
     * Both buttons come back to roots(), and only cancelling this dialog ends browsing.
     */
    void permission() {
        new TheaterDialogBuilder(activity).setTitle("Backup file access")
                .setMessage("To browse backup files in shared Downloads or on USB, allow Prometheus access to files in Android settings. Return here and choose a folder. Access is used only when you browse or restore a backup.")
                .setPositiveButton("Open Android settings", (ignored, which) -> {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // From API 30 this opens the per-app all-files access screen; older
                            // versions request the read storage permission with request code 205.
                            activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } else activity.requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 205);
                    } catch (Exception unavailable) {
                        try { activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)); } catch (Exception ignoredAgain) { /* fall through */ }
                    }
                    // Reopened at once so the chooser is waiting when the user returns from
                    // settings.
                    roots();
                }).setNegativeButton("Back", (ignored, which) -> roots()).setOnCancelListener(ignored -> finish(null)).show();
    }

    /**
     * Rows are the roots link, then a parent link when one exists, then the sorted children.
     */
    void directory(File folder) {
        executor.execute(() -> {
            List<File> files = children(folder);
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed()) return;
                List<String> options = new ArrayList<>(); options.add("‹ Folders");
                File parent = folder.getParentFile(); if (parent != null) options.add("↑ Parent folder");
                for (File file : files) options.add((file.isDirectory() ? "▸ " : "") + file.getName());
                boolean[] resolved = {false};
                AlertDialog dialog = new TheaterDialogBuilder(activity).setTitle(folder.getName().isEmpty() ? folder.getPath() : folder.getName())
                        .setItems(options.toArray(new String[0]), (ignored, which) -> {
                            resolved[0] = true;
                            if (which == 0) { roots(); return; }
                            // first counts the parent row: with a parent, row 2 maps to
                            // files.get(2 - 1 - 1) = files.get(0); at a root with no parent, row 1
                            // maps to files.get(0).
                            int first = parent == null ? 0 : 1;
                            if (parent != null && which == 1) { directory(parent); return; }
                            File selected = files.get(which - 1 - first);
                            if (selected.isDirectory()) directory(selected); else read(selected);
                        }).setMessage(files.isEmpty() ? "No accessible Prometheus backups here. Shared storage may require file access permission." : null)
                        .setNegativeButton("Cancel", (ignored, which) -> finish(null)).create();
                dialog.setOnDismissListener(ignored -> { if (!resolved[0]) finish(null); }); dialog.show();
            });
        });
    }
    /**
     * A RuntimeException from the MediaStore query is shown as an empty result with a Back button,
     * not as an error.
     */
    void downloads() {
        executor.execute(() -> {
            List<BackupDownloads.Entry> entries;
            try { entries = BackupDownloads.list(activity.getContentResolver()); }
            catch (RuntimeException ignored) { entries = Collections.emptyList(); }
            final List<BackupDownloads.Entry> downloadedBackups = entries;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed()) return;
                if (downloadedBackups.isEmpty()) {
                    new TheaterDialogBuilder(activity).setTitle("Backups saved to Downloads")
                            .setMessage("No backups are available here. Use Browse backup files or the system file picker for a file copied from another device.")
                            .setPositiveButton("Back", (ignored, which) -> roots()).setOnCancelListener(ignored -> finish(null)).show();
                    return;
                }
                String[] names = downloadedBackups.stream().map(entry -> entry.name).toArray(String[]::new);
                boolean[] resolved = {false};
                AlertDialog dialog = new TheaterDialogBuilder(activity).setTitle("Backups saved to Downloads")
                        .setItems(names, (ignored, which) -> {
                            resolved[0] = true; BackupDownloads.Entry entry = downloadedBackups.get(which);
                            read(entry.name, () -> activity.getContentResolver().openInputStream(entry.uri), this::downloads);
                        }).setNegativeButton("Back", (ignored, which) -> { resolved[0] = true; roots(); }).create();
                // Back also marks the dialog resolved, so its dismissal returns to roots() instead
                // of finishing with null.
                dialog.setOnDismissListener(ignored -> { if (!resolved[0]) finish(null); }); dialog.show();
            });
        });
    }
    void read(File file) { read(file.getName(), () -> new FileInputStream(file), () -> directory(file.getParentFile())); }

    /**
     * The stream is opened and fully parsed on the executor and closed before the confirmation
     * appears. A null stream, an oversized or invalid file or any other exception shows the error
     * dialog, whose Back runs the caller's back action.
     */
    void read(String name, Callable<InputStream> source, Runnable back) {
        executor.execute(() -> {
            try (InputStream input = source.call()) { if (input == null) throw new IOException("Could not open backup file."); JSONObject backup = BackupFile.read(input);
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed()) return;
                    new TheaterDialogBuilder(activity).setTitle("Restore " + name + "?")
                            .setMessage("This applies the settings in the selected backup. Full backups also replace your services.")
                            .setPositiveButton("Restore", (ignored, which) -> finish(backup)).setNegativeButton("Back", (ignored, which) -> back.run())
                            .setOnCancelListener(ignored -> finish(null)).show();
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed()) return;
                    new TheaterDialogBuilder(activity).setTitle("Cannot open backup")
                            .setMessage("Check file access permission and choose a valid Prometheus backup.")
                            .setPositiveButton("Back", (ignored, which) -> back.run()).setOnCancelListener(ignored -> finish(null)).show();
                });
            }
        });
    }
}
