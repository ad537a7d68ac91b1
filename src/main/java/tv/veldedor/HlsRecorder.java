/*
 * Records a live or finished HLS stream into an OutputStream as concatenated MPEG-TS bytes until
 * the job's stop flag is set, the deadline passes or the playlist ends. record repeatedly reloads
 * the playlist; from a master playlist it switches to the highest-bandwidth variant, then
 * downloads each media segment not yet written, decrypts AES-128 segments with keys cached by
 * absolute URL, and reports the running byte total through Progress. fetch does every download
 * into memory with a size cap, and scoped strips credentials from requests that leave the source's
 * scheme, host and port.
 */
package tv.veldedor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class HlsRecorder {
  /**
   * Receives the cumulative number of bytes written so far, once after each segment that is
   * written.
   */
  interface Progress { void update(long bytes) throws Exception; }

  /**
   * Reads the whole body into memory and throws on any status other than 200 or once more than
   * limit bytes arrive; exactly limit bytes are accepted. job.response is set before the status
   * check, and a stop request ends the read early, returning the bytes read so far.
   */
  static byte[] fetch(String address, JSONObject headers, RecordService.Job job, int limit) throws Exception {
    try (Net.Response response = Net.open(address, headers); ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
      job.response = response;
      if (response.status != 200) throw new IOException("Recording source returned HTTP " + response.status);
      byte[] buffer = new byte[32768]; int count;
      while (!job.stop && (count = response.stream.read(buffer)) != -1) {
        raw.write(buffer, 0, count);
        if (raw.size() > limit) throw new IOException("HLS segment exceeds recording limit.");
      }
      return raw.toByteArray();
    }
  }

  /**
   * Returns the value of one attribute of a tag line, quoted or bare, or "" when absent; for
   * example BANDWIDTH in "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"a,b\"" gives "800000", and
   * CODECS gives "a,b" because group 1 captures quoted text including commas.
   */
  static String attr(String tag, String name) {
    Matcher match = Pattern.compile(name + "=(?:\"([^\"]*)\"|([^,]*))").matcher(tag);
    return match.find() ? match.group(match.group(1) == null ? 2 : 1) : "";
  }

  static long record(String source, JSONObject headers, RecordService.Job job, OutputStream output, long deadline, Progress progress) throws Exception {
    // lastSequence starts at -1 so a segment numbered 0 is still written; it and the key cache
    // persist across playlist reloads.
    String playlistUrl = source; long written = 0, lastSequence = -1; Map<String, byte[]> keys = new HashMap<>();
    while (!job.stop && System.currentTimeMillis() < deadline) {
      String playlist = new String(fetch(playlistUrl, headers, job, 4 * 1024 * 1024), StandardCharsets.UTF_8);
      if (!playlist.trim().startsWith("#EXTM3U")) throw new IOException("Invalid HLS playlist.");
      if (playlist.contains("#EXT-X-MAP") || playlist.contains("#EXT-X-BYTERANGE"))
        throw new IOException("This HLS recording format is not yet supported on Android. Use MPEG-TS output or the Windows version.");
      // An unparseable BANDWIDTH counts as 0, which still beats the initial -1, and ">=" lets the
      // last of equal rates win.
      String[] lines = playlist.split("\\r?\\n"); String best = null; long bestRate = -1;
      for (int index = 0; index < lines.length; index++) if (lines[index].startsWith("#EXT-X-STREAM-INF") && index + 1 < lines.length) {
        long rate = 0; try { rate = Long.parseLong(attr(lines[index], "BANDWIDTH")); } catch (Exception ignored) {}
        if (rate >= bestRate) { bestRate = rate; best = lines[index + 1].trim(); }
      }
      // The variant URI is resolved against the current playlist URL and the loop restarts on it
      // without waiting.
      if (best != null) { playlistUrl = new URL(new URL(playlistUrl), best).toString(); continue; }
      // Key method, URI and IV reset on every reload and apply to the segment lines that follow
      // each EXT-X-KEY tag.
      boolean complete = playlist.contains("#EXT-X-ENDLIST"); String method = "NONE", keyUri = "", ivText = ""; long sequence = 0;
      for (String rawLine : lines) {
        String line = rawLine.trim();
        if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) sequence = Long.parseLong(line.substring(22));
        else if (line.startsWith("#EXT-X-KEY:")) { method = attr(line, "METHOD"); if (!method.equals("NONE") && !method.equals("AES-128")) throw new IOException("This protected HLS format cannot be recorded."); keyUri = attr(line, "URI"); ivText = attr(line, "IV"); }
        else if (!line.isEmpty() && !line.startsWith("#")) {
          // Each URI line takes the next sequence number; with MEDIA-SEQUENCE:100 and three
          // segments they are 100, 101, 102, and after a reload with MEDIA-SEQUENCE:101 only a new
          // fourth segment (103) is fetched.
          long current = sequence++; if (current <= lastSequence) continue; if (job.stop || System.currentTimeMillis() >= deadline) break;
          String segmentUrl = new URL(new URL(playlistUrl), line).toString();
          // Headers are scoped against the original source URL, not the variant playlist.
          byte[] data = fetch(segmentUrl, scoped(headers, source, segmentUrl), job, 64 * 1024 * 1024);
          if (method.equals("AES-128")) {
            String fullKeyUrl = new URL(new URL(playlistUrl), keyUri).toString(); byte[] key = keys.get(fullKeyUrl);
            // Keys are capped at 1024 bytes on download and must be exactly 16 bytes.
            if (key == null) { key = fetch(fullKeyUrl, scoped(headers, source, fullKeyUrl), job, 1024); if (key.length != 16) throw new IOException("Invalid HLS key."); keys.put(fullKeyUrl, key); }
            // Without an IV attribute the segment's sequence number fills the last 8 bytes
            // big-endian; sequence 258 gives iv[14]=1 and iv[15]=2. An IV of "0x1A" is padded to
            // 32 hex digits, setting only iv[15]=0x1A.
            byte[] iv = new byte[16];
            if (!ivText.isEmpty()) { String hex = ivText.replaceFirst("^0[xX]", ""); while (hex.length() < 32) hex = "0" + hex; if (hex.length() != 32) throw new IOException("Invalid HLS IV."); for (int i = 0; i < 16; i++) iv[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16); }
            else { long value = current; for (int i = 15; i >= 8; i--) { iv[i] = (byte) (value & 255); value >>>= 8; } }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv)); data = cipher.doFinal(data);
          }
          // Empty segments are skipped but still advance lastSequence; a first byte other than 71
          // aborts the recording with the message below.
          if (data.length > 0) { if ((data[0] & 255) != 71) throw new IOException("HLS segments are not MPEG-TS. Select MPEG-TS or record on Windows."); output.write(data); written += data.length; progress.update(written); }
          lastSequence = current;
        }
      }
      // An end-list playlist ends recording after one pass; otherwise it waits up to 10 × 250 ms =
      // 2.5 s, cut short by stop or deadline.
      if (complete) break; for (int i = 0; i < 10 && !job.stop && System.currentTimeMillis() < deadline; i++) Thread.sleep(250);
    }
    output.flush(); return written;
  }
  static JSONObject scoped(JSONObject headers, String source, String segment) throws Exception {
    JSONObject result = headers == null ? new JSONObject() : new JSONObject(headers.toString()); URL first = new URL(source), second = new URL(segment);
    if (!first.getProtocol().equals(second.getProtocol()) || !first.getHost().equals(second.getHost()) || first.getPort() != second.getPort()) {
      result.remove("Authorization"); result.remove("Cookie"); }
    return result;
  }
}
