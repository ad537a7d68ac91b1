/*
 * Stores backup bytes in the shared Downloads collection under an app subfolder and lists
 * Downloads entries whose names pass the backup extension check, newest first. save inserts a
 * pending row, writes the bytes and then publishes the row. list pairs each matching display name
 * with a content URI that the resolver can open.
 */
package tv.veldedor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

final class BackupDownloads {
    static final class Entry {
        final String name; final Uri uri;
        Entry(String name, Uri uri) { this.name = name; this.uri = uri; }
    }

    static Uri save(ContentResolver resolver, String name, byte[] bytes) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Prometheus");
        // A pending entry stays hidden from other apps until IS_PENDING is cleared after the
        // write.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) throw new IOException("Downloads is unavailable.");
        try {
            try (OutputStream output = resolver.openOutputStream(uri)) {
                if (output == null) throw new IOException("Could not open backup file.");
                output.write(bytes);
            }
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing must change exactly one row; any other count counts as a failed save.
            if (resolver.update(uri, values, null, null) != 1) throw new IOException("Could not publish backup file.");
            return uri;
        } catch (IOException | RuntimeException error) {
            // A failure removes the half-written row, and a failing delete is attached as
            // suppressed so the caller still sees the first error.
            try { resolver.delete(uri, null, null); } catch (RuntimeException cleanupError) { error.addSuppressed(cleanupError); }
            throw error;
        }
    }

    static List<Entry> list(ContentResolver resolver) {
        Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
        List<Entry> results = new ArrayList<>();
        // A null cursor gives an empty list. Column indexes follow the projection: 0 is _ID, used
        // for the entry URI, and 1 is DISPLAY_NAME.
        try (Cursor cursor = resolver.query(collection, projection, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(1);
                if (BackupBrowser.backupName(name)) {
                    results.add(new Entry(name, ContentUris.withAppendedId(collection, cursor.getLong(0))));
                }
            }
        }
        return results;
    }
}
