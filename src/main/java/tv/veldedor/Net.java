/*
 * Opens HTTP and HTTPS requests for the app and turns failures into messages that can be shown to
 * users. open() sets timeouts and request headers and follows redirects itself, recursing with a
 * hop count and the first URL as the origin. It then returns a Response that wraps the body
 * stream, unpacking gzip or deflate. request() takes a JSON message and reads the whole body, up
 * to 64 MB, as UTF-8 text. message() maps common network exceptions to short hints.
 */
package tv.veldedor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

final class Net {

    /**
     * Closing a Response closes the body stream and then disconnects, even when closing the stream
     * throws.
     */
    static class Response implements AutoCloseable {

        final HttpURLConnection connection;

        final InputStream stream;

        final int status;

        Response(HttpURLConnection connection, InputStream stream, int status) {

            this.connection = connection;

            this.stream = stream;

            this.status = status;

        }

        @Override public void close() throws IOException {

            try { stream.close(); }

            finally { connection.disconnect(); }

        }

    }

    /**
     * Starts at hop zero with the requested URL as the origin for credential checks, and uses the
     * default 45 second read timeout.
     */
    static Response open(String address, JSONObject headers) throws Exception {

        return open(address, headers, 0, new URL(address));

    }

    /**
     * Same as open() but allows 60 seconds between reads, for slower guide downloads.
     */
    static Response openGuide(String address, JSONObject headers) throws Exception {

        return open(address, headers, 0, new URL(address), 60_000);

    }

    static Response open(String address, JSONObject headers, int redirects, URL origin) throws Exception {

        return open(address, headers, redirects, origin, 45_000);

    }

    /**
     * Only absolute http or https URLs pass, and user-info in the URL is refused so credentials
     * come from headers instead.
     */
    static Response open(String address, JSONObject headers,

            int redirects, URL origin, int readTimeout) throws Exception {

        URL url = new URL(address);

        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https"))

            throw new IOException("Use an HTTP or HTTPS address.");

        if (url.getUserInfo() != null)

            throw new IOException("Use login fields instead of URL user-info.");

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // The connect timeout never exceeds 20 seconds; with the default 45 second read timeout it
        // is 20 seconds, and with 2 seconds it is 2.
        connection.setConnectTimeout(Math.min(20_000, readTimeout));

        connection.setReadTimeout(readTimeout);

        // Redirects are handled below so that each hop's protocol and origin can be checked.
        connection.setInstanceFollowRedirects(false);

        connection.setRequestProperty("User-Agent", "Wulver/0.5.7");

        // Only gzip is advertised, but a deflate response is still unpacked further down.
        connection.setRequestProperty("Accept-Encoding", "gzip");

        if (headers != null) {

            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {

                // optString turns non-string values into text. A CR or LF in a name or value fails
                // the whole request rather than only dropping that header.
                String name = keys.next(), value = headers.optString(name);

                if (name.contains("\n") || name.contains("\r")

                        || value.contains("\n") || value.contains("\r"))

                    throw new IOException("Invalid request header.");

                // Credentials are only sent to the origin the request started at.
                if ((name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Cookie"))

                        && (!origin.getProtocol().equals(url.getProtocol())

                            || !origin.getHost().equals(url.getHost())

                            || origin.getPort() != url.getPort()))

                    continue;

                // Empty values and any caller-supplied Host header are skipped, so the connection
                // sets Host from the URL.
                if (!value.isEmpty() && !name.equalsIgnoreCase("Host"))

                    connection.setRequestProperty(name, value);

            }

        }

        // Sends the request; a connect or read timeout surfaces here as an exception.
        int status = connection.getResponseCode();

        if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {

            String location = connection.getHeaderField("Location");

            connection.disconnect();

            // Six redirects are followed at most: the seventh redirect response, seen with
            // redirects at 6, throws.
            if (location == null || redirects >= 6)

                throw new IOException("Invalid or excessive service redirects.");

            // Resolving against the current URL accepts relative Location values such as "/next".
            URL next = new URL(url, location);

            if (url.getProtocol().equals("https") && next.getProtocol().equals("http"))

                throw new IOException("HTTPS service redirected to insecure HTTP. Check the provider address.");

            // The origin stays the first URL across hops, so an Authorization or Cookie header
            // dropped at another host is not sent again on a later hop.
            return open(next.toString(), headers, redirects + 1, origin, readTimeout);

        }

        // Error statuses still return a body to read, and the caller gets the status.
        InputStream body = status >= 400 ? connection.getErrorStream()

                : connection.getInputStream();

        // An empty stream stands in when there is no body, so callers can always read.
        if (body == null) body = new ByteArrayInputStream(new byte[0]);

        PushbackInputStream peek = new PushbackInputStream(body, 2);

        InputStream stream = peek;

        // Two bytes are read ahead and unread in reverse order so the stream starts at its first
        // byte again; a body shorter than two bytes pushes back only what was read.
        int first = peek.read(), second = peek.read();

        if (second >= 0) peek.unread(second);

        if (first >= 0) peek.unread(first);

        // Detect gzip by its magic bytes rather than trusting Content-Encoding.
        if (first == 0x1f && second == 0x8b)

            stream = new GZIPInputStream(stream, 65_536);

        else if ("deflate".equalsIgnoreCase(connection.getContentEncoding()))

            stream = new InflaterInputStream(stream);

        // Ownership of the connection passes to the Response, which must be closed.
        return new Response(connection, stream, status);

    }

    /**
     * Expects "url" and optional "headers" and "timeoutMs". The timeout is clamped to 2 to 120
     * seconds, so 500 becomes 2000 and 200000 becomes 120000.
     */
    static JSONObject request(JSONObject message) throws Exception {

        // Runs before any connection is opened, so if it throws no request is made.
        TrialPolicy.network(message);

        try (Response response = open(message.getString("url"),

                message.optJSONObject("headers"),

                0,

                new URL(message.getString("url")),

                Math.max(2000, Math.min(120_000, message.optInt("timeoutMs", 45_000))));

             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {

            byte[] data = new byte[16 * 1024]; int read;

            while ((read = response.stream.read(data)) != -1) {

                buffer.write(data, 0, read);

                // Checked after each 16 KB chunk, so the buffer can pass 64 MB by less than one
                // chunk before the request fails.
                if (buffer.size() > 64 * 1024 * 1024)

                    throw new IOException("Service response exceeds 64 MB. The channel catalog is too large for this request.");

            }

            // The body is decoded as UTF-8 whatever charset the response declares.
            return new JSONObject().put("status", response.status)

                    .put("body", buffer.toString("UTF-8"));

        }

    }

    /**
     * Exception types are checked in a fixed order, and other errors fall through to their own
     * message.
     */
    static String message(Throwable error) {

        if (error instanceof UnknownHostException) {

            return "Server name could not be resolved. Check spelling, DNS or VPN.";

        }

        if (error instanceof SocketTimeoutException) {

            return "Server timed out. Check its address, port and your internet connection.";

        }

        if (error instanceof ConnectException) {

            return "Connection refused. Check the server address and port.";

        }

        if (error instanceof SSLException) {

            return "Secure connection failed. Check the server certificate and the TV date/time.";

        }

        String value = error.getMessage();

        if (value == null) return "Operation failed.";

        // Messages that contain a URL are replaced by a generic hint, so the provider address is
        // not shown.
        if (value.contains("http://") || value.contains("https://"))

            return "Network request failed. Check the provider address and port.";

        return value;

    }

}
