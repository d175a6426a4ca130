/*
 * Opens HTTP GET bodies as streams and posts streams as request bodies. open hands the
 * connection's stream to the caller, who must close it; upload takes ownership of the given stream
 * and closes it itself.
 */
package ixnolix.app.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class StreamLoader {

    /**
     * Opens the body of a GET, or returns null when it can't be read. An "xml" (EPG) body that
     * comes gzip-compressed is unpacked.
     */
    public static InputStream open(String url, String format) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status outside 2xx gives null, the same as an IOException.
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                return null;
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            if (format.equals("xml")) {
                // Marking before the peek lets reset give back the two bytes, so a plain body is
                // still read from its start.
                in.mark(2);
                // These are the two bytes every gzip stream begins with. read returns 0 to 255 or
                // -1, so 0x8b compares without sign trouble, and a body shorter than two bytes
                // counts as plain.
                boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
                in.reset();
                if (gzip) {
                    in = new GZIPInputStream(in);
                }
            }
            return in;
        } catch (IOException e) {
            AppLog.error(e);
            return null;
        }
    }

    /**
     * Posts the stream as the body, streamed in chunks.
     *
     * @return true on a 2xx reply
     */
    public static boolean upload(String url, InputStream stream) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Length 0 selects the default chunk size, so the body is sent as it is read instead
            // of being buffered whole.
            connection.setChunkedStreamingMode(0);
            try (InputStream in = stream; OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return connection.getResponseCode() / 100 == 2;
        } catch (IOException e) {
            AppLog.error(e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
