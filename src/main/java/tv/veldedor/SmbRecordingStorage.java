package tv.veldedor;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class SmbRecordingStorage {
  static final String SCHEME = "squatch-smb";
  private static final String PREF = "smbDestination";

  /**
   * Builds a JCIFS context limited to SMB 2.0.2 through 3.1.1, with connect, response and socket
   * timeouts of 10, 15 and 20 seconds. Any setup failure becomes an IllegalStateException, thrown
   * when a holder class below first initializes.
   */
  private static CIFSContext createClient(boolean enforceSigning) {
    try {
      Properties properties = new Properties();
      properties.setProperty("jcifs.smb.client.minVersion", "SMB202");
      properties.setProperty("jcifs.smb.client.maxVersion", "SMB311");
      properties.setProperty("jcifs.smb.client.signingEnforced", Boolean.toString(enforceSigning));
      properties.setProperty("jcifs.smb.client.connTimeout", "10000");
      properties.setProperty("jcifs.smb.client.responseTimeout", "15000");
      properties.setProperty("jcifs.smb.client.soTimeout", "20000");
      return new BaseContext(new PropertyConfiguration(properties));
    } catch (Exception error) {
      throw new IllegalStateException("Could not initialize SMB.", error);
    }
  }

  /**
   * Holder idiom: the signing-enforced context is created on first use of INSTANCE, and JVM class
   * initialization guarantees this happens once.
   */
  private static final class Client {
    static final CIFSContext INSTANCE = createClient(true);
  }

  /**
   * Context without enforced signing, used only for guest access and created lazily in the same
   * way as Client.
   */
  private static final class GuestClient {
    static final CIFSContext INSTANCE = createClient(false);
  }

  static Uri folder(String host, String path) throws IOException {
    String safeHost = host.trim().toLowerCase(Locale.ROOT);
    if (!safeHost.matches("[a-zA-Z0-9][a-zA-Z0-9.-]{0,252}")) {
      throw new IOException("Enter the PC or NAS hostname or IPv4 address.");
    }
    Uri.Builder builder = new Uri.Builder().scheme("smb").authority(safeHost);
    // The -1 limit keeps empty segments, so a leading, trailing or doubled slash is rejected
    // instead of being silently dropped.
    for (String segment : path.trim().split("/", -1)) {
      if (segment.trim().isEmpty() || segment.equals(".") || segment.equals("..")
          || !segment.matches("[^<>:\"\\\\|?*\\p{Cntrl}]+")) {
        throw new IOException("Enter the share and optional subfolder, such as Recordings/TV.");
      }
      builder.appendPath(segment);
    }
    // Appending an empty encoded segment adds the trailing slash, so the folder URI always ends in
    // "/".
    return builder.appendEncodedPath("").build();
  }

  /**
   * An empty action saves a destination; discover and browse return results without saving
   * anything; any other action fails.
   */
  static JSONObject save(Context context, JSONObject payload) throws Exception {
    String action = payload.optString("action");
    switch (action) {
      case "discover":
        return new JSONObject().put("devices", NetworkDiscovery.discover(context));
      case "browse":
        return browse(payload);
      case "":
        break;
      default:
        throw new IOException("Unknown network folder action.");
    }
    Uri folder = folder(payload.optString("host"), payload.optString("path"));
    JSONObject destination = new JSONObject()
        .put("folder", folder.toString())
        .put("domain", payload.optString("domain").trim())
        .put("username", payload.optString("username").trim())
        .put("password", payload.optString("password"))
        .put("guest", payload.optBoolean("guest"));
    // The random temp name avoids clobbering an existing file, and the finally removes it even if
    // the write fails. Any IOException from creating, writing or deleting is rewrapped with a hint
    // for the user.
    try (SmbFile test = file(destination, ".squatch-write-test-" + UUID.randomUUID() + ".tmp")) {
      try (OutputStream output = test.getOutputStream()) {
        output.write(0);
      } finally {
        if (test.exists()) {
          test.delete();
        }
      }
    } catch (IOException error) {
      throw new IOException("Could not write and remove a test file on the share. "
          + "Check the address, credentials, and folder permissions.", error);
    }

    // A name-based UUID of the folder URI gives the same id for the same folder, so saving it
    // again overwrites the stored connection and its credentials instead of adding a new entry.
    String id = UUID.nameUUIDFromBytes(folder.toString().getBytes(StandardCharsets.UTF_8)).toString();
    Vault.write(context, "smb-" + id, destination);
    // commit is synchronous so that a failed write can be reported; the id becomes current only
    // after Vault.write has succeeded.
    if (!context.getSharedPreferences("recording", Context.MODE_PRIVATE).edit()
        .putString(PREF, id).commit()) {
      throw new IOException("Could not save the recording destination.");
    }
    return new JSONObject().put("message", "Recording destination saved for " + folder.getHost() + folder.getPath());
  }

  /**
   * Names are limited to 1–150 letters, digits, dots, underscores or hyphens, so a name can never
   * contain a slash and climb out of the folder. "." and ".." also match the pattern, which is why
   * they are rejected separately.
   */
  private static SmbFile file(JSONObject destination, String name) throws IOException {
    if (!name.matches("[a-zA-Z0-9._-]{1,150}") || name.equals(".") || name.equals("..")) {
      throw new IOException("Invalid recording name.");
    }
    return new SmbFile(clientAddress(Uri.parse(destination.optString("folder")), name), credentials(destination));
  }

  /**
   * Absent fields read as empty strings through optString, and for guest destinations domain,
   * username and password are ignored.
   */
  private static CIFSContext credentials(JSONObject destination) {
    if (destination.optBoolean("guest")) {
      return GuestClient.INSTANCE.withGuestCrendentials();
    }
    return Client.INSTANCE.withCredentials(new NtlmPasswordAuthenticator(
        destination.optString("domain"), destination.optString("username"), destination.optString("password")));
  }

  /** Lists only top-level shares for a host, or folders inside the supplied SMB folder. */
  private static JSONObject browse(JSONObject payload) throws Exception {
    String host = payload.optString("host").trim().toLowerCase(Locale.ROOT);
    String path = payload.optString("path").trim();
    // For an empty path, "_" is passed only so that folder() validates the host; the address then
    // targets the server root instead, which lists its shares.
    Uri requestedFolder = folder(host, path.isEmpty() ? "_" : path);
    String address = path.isEmpty() ? "smb://" + requestedFolder.getHost() + "/" : clientAddress(requestedFolder, "");
    JSONArray folders = new JSONArray();
    // Uses the request's own guest and credential fields, so a share can be browsed before
    // anything is saved.
    try (SmbFile root = new SmbFile(address, credentials(payload))) {
      for (SmbFile entry : root.listFiles()) {
        try (SmbFile child = entry) {
          String name = child.getName();
          // Trailing slashes on directory and share names are stripped before the checks and the
          // output.
          if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
          }
          // Names ending in "$" are skipped and at most 100 directories are returned; the loop
          // still visits and closes every entry past the cap.
          if (!name.endsWith("$") && child.isDirectory() && folders.length() < 100) {
            folders.put(name);
          }
        }
      }
    }
    return new JSONObject().put("folders", folders);
  }

  static String clientAddress(Uri folder, String fileName) {
    String folderPath = folder.getPath();
    return "smb://" + folder.getHost() + folderPath
        + (folderPath.endsWith("/") ? "" : "/") + fileName;
  }

  /** Returns null when no recording destination has been saved. */
  static Uri destination(Context context, String name) {
    // The id is read at call time, so references built earlier keep pointing at the destination
    // that was current when they were made.
    String id = context.getSharedPreferences("recording", Context.MODE_PRIVATE).getString(PREF, "");
    return id.isEmpty() ? null : new Uri.Builder()
        .scheme(SCHEME).authority(id).appendPath(name).build();
  }

  private static SmbFile openFile(Context context, Uri uri) throws IOException {
    String id = uri.getHost();
    // Only SCHEME references are accepted, with a 36-character hex-and-hyphen id as the host and
    // exactly one path segment.
    if (!SCHEME.equals(uri.getScheme()) || id == null || !id.matches("[a-f0-9-]{36}")
        || uri.getPathSegments().size() != 1) {
      throw new IOException("Invalid SMB recording reference.");
    }
    try {
      JSONObject destination = Vault.read(context, "smb-" + id);
      if (destination == null) {
        throw new IOException("The recording's network connection is unavailable.");
      }
      // The single path segment is the file name inside the saved smb:// folder.
      return file(destination, uri.getLastPathSegment());
    } catch (IOException error) {
      // IOExceptions pass through unchanged so their user-facing message survives; other failures
      // from Vault or JSON are wrapped below.
      throw error;
    } catch (Exception error) {
      throw new IOException("Could not load the recording's network connection.", error);
    }
  }

  /** Opens a stream to the remote file that also closes the file when the stream is closed. */
  static OutputStream output(Context context, Uri uri) throws IOException {
    // If getOutputStream throws, the SmbFile is closed here; otherwise ownership passes to the
    // returned stream.
    SmbFile file = openFile(context, uri);
    try {
      return new FilterOutputStream(file.getOutputStream()) {
        // Forwards whole arrays, because FilterOutputStream would otherwise write them one byte at
        // a time.
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
          out.write(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
          // The finally closes the SmbFile even when closing the stream throws.
          try {
            out.close();
          } finally {
            file.close();
          }
        }
      };
    } catch (IOException error) {
      file.close();
      throw error;
    }
  }

  static void delete(Context context, Uri uri) throws IOException {
    // A missing file is not an error, and the SmbFile is closed either way.
    try (SmbFile file = openFile(context, uri)) {
      if (file.exists()) {
        file.delete();
      }
    }
  }

  /**
   * Adapts JCIFS to Media3, reading recordings through a random-access SMB file.
   */
  static final class Source extends BaseDataSource {
    /**
     * file and input are valid only between open and close. A non-null uri marks a started
     * transfer, so transferEnded fires once. remaining counts the bytes still allowed to be read.
     */
    private final Context context;
    private SmbFile file;
    private SmbRandomAccessFile input;
    private Uri uri;
    private long remaining;

    Source(Context context) {
      // true marks this source as network-based for Media3 transfer listeners.
      super(true);
      this.context = context;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
      transferInitializing(dataSpec);
      try {
        file = openFile(context, dataSpec.uri);
        input = new SmbRandomAccessFile(file, "r");
        long fileLength = input.length();
        // A position equal to the length is allowed and yields 0 bytes. Example: length 1000 at
        // position 400 gives 600 when the length is unset, or 100 if 100 was requested.
        if (dataSpec.position > fileLength) {
          throw new IOException("Recording seek is beyond the end of the file.");
        }
        input.seek(dataSpec.position);
        remaining = dataSpec.length == C.LENGTH_UNSET
            ? fileLength - dataSpec.position
            : Math.min(dataSpec.length, fileLength - dataSpec.position);
        // uri is set only after success, so close() after a failed open does not report
        // transferEnded.
        uri = dataSpec.uri;
        transferStarted(dataSpec);
        return remaining;
      } catch (IOException error) {
        try {
          // Frees whatever was opened, and attaches a close failure as suppressed so that the
          // original error surfaces.
          close();
        } catch (IOException closeError) {
          error.addSuppressed(closeError);
        }
        throw error;
      }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      // A zero-length request returns 0 before the end-of-input check, as the DataSource contract
      // requires.
      if (length == 0) {
        return 0;
      }
      if (remaining == 0) {
        return C.RESULT_END_OF_INPUT;
      }
      // Capping at remaining keeps reads inside the requested range, and the cast stays within int
      // because length is an int.
      int read = input.read(buffer, offset, (int) Math.min(length, remaining));
      if (read < 0) {
        return C.RESULT_END_OF_INPUT;
      }
      remaining -= read;
      bytesTransferred(read);
      return read;
    }

    @Override
    public Uri getUri() {
      return uri;
    }

    @Override
    public void close() throws IOException {
      // input is cleared even if closing it throws, and the file and transfer state are then
      // released in order.
      try {
        if (input != null) {
          input.close();
        }
      } finally {
        input = null;
        if (file != null) {
          file.close();
          file = null;
        }
        if (uri != null) {
          uri = null;
          transferEnded();
        }
      }
    }
  }
}
