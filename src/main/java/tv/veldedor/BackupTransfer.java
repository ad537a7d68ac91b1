/*
 * Serves a short-lived HTTP page on a system-chosen port so a browser on the local network can
 * download the given backup or upload one to restore. The constructor starts a daemon thread that
 * accepts one connection at a time until close or the ten-minute deadline. handle parses one
 * request per connection and writes one response. A non-null backup means download mode, and
 * completion then gets null after the file is sent; a null backup means upload mode, and the
 * posted file is parsed and passed to completion. Every served route sits under the random token
 * that addresses() puts in its URLs.
 */
package tv.veldedor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class BackupTransfer implements AutoCloseable {
    interface Completion { void complete(JSONObject restored); }

    /**
     * 32 hex characters that must begin the request path for any page to be served.
     */
    final String token = UUID.randomUUID().toString().replace("-", "");
    final byte[] backup;
    final Completion completion;
    final ServerSocket server;
    final long deadline = System.currentTimeMillis() + 10L * 60 * 1000;
    /**
     * Written by close from another thread and read by the accept loop, hence volatile.
     */
    volatile boolean closed;

    BackupTransfer(byte[] backup, Completion completion) throws IOException {
        // Port 0 lets the system pick a free port and 4 is the backlog; the one-second accept
        // timeout lets run recheck closed and the deadline every second.
        this.backup = backup; this.completion = completion; server = new ServerSocket(0, 4); server.setSoTimeout(1000);
        Thread thread = new Thread(this::run, "Wulver-backup-transfer"); thread.setDaemon(true); thread.start();
    }

    /**
     * Gives one URL per site-local, non-loopback IPv4 address (10/8, 172.16/12, 192.168/16),
     * joined by newlines, and fails when there are none.
     */
    String addresses() throws Exception {
        List<String> urls = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress() && address.isSiteLocalAddress()) {
                    urls.add("http://" + address.getHostAddress() + ":" + server.getLocalPort() + "/" + token);
                }
            }
        }
        if (urls.isEmpty()) throw new IOException("Connect this device to your home network to transfer a backup.");
        return String.join("\n", urls);
    }

    void run() {
        while (!closed && System.currentTimeMillis() < deadline) {
            // Each client has a 10 s read timeout; any error, such as a timeout, an oversized line
            // or a non-numeric Content-Length, drops only that connection.
            try (Socket socket = server.accept()) { socket.setSoTimeout(10000); handle(socket.getInputStream(), socket.getOutputStream()); }
            catch (Exception ignored) { /* a failed connection does not stop the transfer loop */ }
        }
        close();
    }

    /**
     * Reads up to LF or end of stream one byte at a time, dropping CR, and refuses a line longer
     * than 8192 bytes.
     */
    static String line(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int value; (value = input.read()) != -1 && value != '\n'; ) {
            if (value != '\r') output.write(value);
            if (output.size() > 8192) throw new IOException("Invalid request.");
        }
        return output.toString("US-ASCII");
    }

    void handle(InputStream input, OutputStream output) throws Exception {
        // A request line with fewer than two space-separated parts gets no reply.
        String[] first = line(input).split(" "); if (first.length < 2) return;
        String method = first[0]; String path = first[1]; int length = 0; String origin = ""; String host = "";
        for (int headerBytes = 0; true; ) {
            // Header lines are summed without CR/LF and capped at 16384 characters; the empty line
            // ends the headers and leaves any body unread in the stream.
            String value = line(input); if (value.isEmpty()) break; headerBytes += value.length(); if (headerBytes > 16384) throw new IOException("Headers too large");
            int separator = value.indexOf(':'); if (separator < 0) continue;
            String name = value.substring(0, separator).trim(); String headerValue = value.substring(separator + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(headerValue);
            if (name.equalsIgnoreCase("Origin")) origin = headerValue;
            if (name.equalsIgnoreCase("Host")) host = headerValue;
        }
        if (!origin.isEmpty() && !origin.equals("http://" + host)) { send(output, 403, "text/plain", "Request blocked".getBytes(StandardCharsets.UTF_8), false); return; }
        String prefix = "/" + token;
        if (method.equals("GET") && path.equals(prefix)) {
            String page = "<!doctype html><meta name=viewport content='width=device-width'><title>Prometheus backup</title><style>body{background:#101c2b;color:#eef5ff;font:18px system-ui;max-width:650px;margin:60px auto;padding:20px}a,button{color:#67ddff;font-size:20px}input{display:block;margin:24px 0}</style><h1>Prometheus backup</h1><p>Keep your backup private: it can contain service passwords.</p>"
                    + (backup != null ? "<a href='" + prefix + "/download'>Download .sqt backup</a>" :
                    "<p>Choose your backup file to restore the setup on your TV.</p><input id=f type=file accept='.sqt,.wulver,.json'><button id=b>Restore on TV</button><p id=s></p><script>b.onclick=async()=>{if(!f.files.length)return;s.textContent='Restoring…';try{let r=await fetch(location.pathname+'/restore',{method:'POST',headers:{'Content-Type':'application/json'},body:f.files[0]});s.textContent=await r.text();}catch(e){s.textContent='Transfer failed. Reopen Restore on the TV and try again.'}}</script>");
            send(output, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), false);
        } else if (method.equals("GET") && path.equals(prefix + "/download") && backup != null) {
            // completion receives null after each download is written, which ends the transfer
            // with nothing to restore.
            send(output, 200, "application/octet-stream", backup, true); completion.complete(null);
        } else if (method.equals("POST") && path.equals(prefix + "/restore") && backup == null) {
            // Content-Length must be from 1 to MAX_BYTES; readFully then takes exactly that many
            // bytes, and a short body or invalid backup gets a 400.
            if (length < 1 || length > BackupFile.MAX_BYTES) send(output, 413, "text/plain", "Backup is too large or empty.".getBytes(StandardCharsets.UTF_8), false);
            else try {
                byte[] bytes = new byte[length]; new DataInputStream(input).readFully(bytes);
                JSONObject restored = BackupFile.read(new ByteArrayInputStream(bytes));
                send(output, 200, "text/plain", "Backup received. Check your TV for the restored setup.".getBytes(StandardCharsets.UTF_8), false);
                // Runs on the transfer thread after the reply has been sent.
                completion.complete(restored);
            } catch (Exception invalid) { send(output, 400, "text/plain", "Invalid Prometheus backup. Choose a valid backup file.".getBytes(StandardCharsets.UTF_8), false); }
        } else send(output, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), false);
    }

    static void send(OutputStream output, int status, String type, byte[] body, boolean download) throws IOException {
        // Any status but 200 gets the reason text Error; Connection: close matches the loop's one
        // request per socket.
        output.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nConnection: close\r\n"
                + (download ? "Content-Disposition: attachment; filename=\"Prometheus-backup.sqt\"\r\n" : "") + "\r\n").getBytes(StandardCharsets.US_ASCII));
        output.write(body); output.flush();
    }

    /**
     * Closing the server socket makes a blocked accept fail so run exits; calling close again is
     * harmless.
     */
    @Override public void close() { closed = true; try { server.close(); } catch (Exception ignored) { } }
}
