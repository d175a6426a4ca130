/*
 * Small HTTP and parsing helpers: post sends a JSON body and returns the reply text, read buffers
 * a whole stream as UTF-8, parseJson turns text into an object or null, and toList splits
 * comma-separated URL lists. Failures become empty strings or null and are logged, so callers
 * check the result instead of catching.
 */
package ixnolix.app.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * Posts the JSON and returns the reply's text, or "" when the request fails.
     */
    public static String post(String url, JSONObject params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Integer division keeps only the class of the status, so 200 and 204 pass while 404
            // or 500 give "" just like a network error.
            if (connection.getResponseCode() / 100 != 2) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                return read(in);
            }
        } catch (IOException e) {
            AppLog.error(e);
            return "";
        } finally {
            // Disconnect runs on every exit path, including after the body has been read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Decoding once, after all bytes are gathered, avoids splitting a multi-byte character
        // across two 8192-byte reads.
        return out.toString("UTF-8");
    }

    /**
     * @return the JSON object in the text, or null when it holds none
     */
    public static JSONObject parseJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Splits a comma-separated list of URLs, leaving out empty entries.
     */
    public static ArrayList<String> toList(String text) {
        ArrayList<String> urls = new ArrayList<>();
        // For example " a, ,b" gives [a, b]: blank and whitespace-only entries are dropped and the
        // rest are trimmed.
        for (String url : text.split(",")) {
            if (!url.trim().isEmpty()) {
                urls.add(url.trim());
            }
        }
        return urls;
    }
}
