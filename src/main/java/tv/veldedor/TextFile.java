/*
 * Reads a whole stream into a UTF-8 string, gunzipping it first when the first two bytes are the
 * gzip magic 31, 139. The decoded size is capped at 32 MB.
 */
package tv.veldedor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

public final class TextFile {

  /** Reads a UTF-8 text file, decompressing it first when it is gzip. */
  public static String read(InputStream input) throws IOException {
    if (input == null) throw new IOException("The selected file could not be opened.");
    try (PushbackInputStream pushback = new PushbackInputStream(input, 2)) {
      int b1 = pushback.read();
      int b2 = pushback.read();
      // Bytes are pushed back in reverse order so they are read again as b1 then b2, and bytes
      // missing from short input are skipped.
      if (b2 >= 0) pushback.unread(b2);
      if (b1 >= 0) pushback.unread(b1);
      InputStream content = b1 == 31 && b2 == 139 ? new GZIPInputStream(pushback) : pushback;
      try (InputStream text = content) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        int count, total = 0;
        while ((count = text.read(buffer)) != -1) {
          total += count;
          // 33554432 is 32 × 1024 × 1024 and applies to the decompressed bytes, so a small gzip
          // that expands past it also fails.
          if (total > 33554432) throw new IOException("The local file exceeds the 32 MB import limit.");
          bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), "UTF-8");
      }
    }
  }
}
