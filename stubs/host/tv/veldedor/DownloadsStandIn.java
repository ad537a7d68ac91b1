package tv.veldedor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the device's MediaStore Downloads collection (authority "media"): rows in memory, files in a temporary folder. */
public class DownloadsStandIn extends ContentProvider {
  final Map<Long, String> names = new TreeMap<>();
  File folder;

  @Override public boolean onCreate() {
    try { folder = File.createTempFile("downloads", ""); folder.delete(); folder.mkdirs(); } catch (IOException e) { throw new IllegalStateException(e); }
    return true;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    long id = names.size() + 1;
    names.put(id, values.getAsString("_display_name"));
    return ContentUris.withAppendedId(uri, id);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_display_name"});
    for (Map.Entry<Long, String> row : names.entrySet()) cursor.addRow(new Object[] {row.getKey(), row.getValue()});
    return cursor;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return names.containsKey(ContentUris.parseId(uri)) ? 1 : 0; }
  @Override public int delete(Uri uri, String selection, String[] args) { return names.remove(ContentUris.parseId(uri)) == null ? 0 : 1; }
  @Override public String getType(Uri uri) { return "application/octet-stream"; }
}
