/*
 * read buffers the stream under a size cap, decodes it as UTF-8 and validates the parsed object;
 * bytes validates first, indents by two spaces and applies the same cap; name builds a timestamped
 * file name.
 */
package tv.veldedor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads, validates and serializes Prometheus backups, which are versioned JSON.
 */
final class BackupFile {
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes, also used by the transfer server to bound an upload's
     * Content-Length.
     */
    static final int MAX_BYTES = 20 * 1024 * 1024;

    /**
     * A missing version reads as 0 and is rejected. Version 2 needs groups and favorites arrays
     * and a settings object, and version 3 also needs a services array.
     */
    static JSONObject validate(JSONObject backup) throws Exception {
        int version = backup.optInt("version");
        if (version != 2 && version != 3
                || !(backup.opt("groups") instanceof JSONArray)
                || !(backup.opt("favorites") instanceof JSONArray)
                || !(backup.opt("settings") instanceof JSONObject)) {
            throw new IOException("This is not a Prometheus backup file.");
        }
        if (version == 3 && !(backup.opt("services") instanceof JSONArray)) {
            throw new IOException("The backup has no service list.");
        }
        return backup;
    }

    static JSONObject read(InputStream source) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        for (int read; (read = source.read(buffer)) != -1; ) {
            // Checked before each write, so exactly 20,971,520 bytes pass and one more byte fails
            // without buffering past the cap.
            if (output.size() + read > MAX_BYTES) throw new IOException("Backup is too large.");
            output.write(buffer, 0, read);
        }
        return validate(new JSONObject(output.toString("UTF-8")));
    }

    static byte[] bytes(JSONObject backup) throws Exception {
        validate(backup);
        byte[] bytes = backup.toString(2).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) throw new IOException("Backup is too large.");
        return bytes;
    }

    static String name() {
        return "Prometheus-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".sqt";
    }
}
