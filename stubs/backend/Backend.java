// Stand-in for the app's backend at https://scr.tvplayer.example and https://tvplayer.example:
// one small HTTPS server on 127.0.0.1:443 that keeps device accounts by MAC and answers the four
// scripts the app calls. Its certificate is backend.p12 beside this file, which the JVM is told to
// trust; the hosts file beside it maps both names to 127.0.0.1 (see pom.xml's argLine).
package backend;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

    private static final Map<String, JSONObject> accounts = new HashMap<>();
    private static HttpsServer server;
    private static volatile String upload;

    /**
     * Starts the server with no accounts and no upload.
     */
    public static synchronized void start() throws Exception {
        accounts.clear();
        upload = null;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/common/go_android_local.php", exchange -> answer(exchange, account(read(exchange).optString("mac")).toString()));
        server.createContext("/scripts/process_upload_blob.php", exchange -> {
            upload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(exchange, "OK");
        });
        server.createContext("/billing/android/check_mac.php", exchange -> answer(exchange, checkMac(read(exchange))));
        server.createContext("/billing/android/checkout.php", exchange -> answer(exchange, checkout(read(exchange))));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * A test's own call: sets the account of a MAC; fields not given keep a new device's values.
     */
    public static synchronized void setAccount(String mac, JSONObject fields) {
        accounts.put(mac, fields);
    }

    /**
     * The body of the last playlist upload, or null.
     */
    public static String upload() {
        return upload;
    }

    /**
     * The account of a MAC as go_android_local.php answers it: a MAC with no account is a new
     * device, user "default".
     */
    private static synchronized JSONObject account(String mac) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("user", "default").put("serial", "").put("private", "0").put("extUrl", "")
                    .put("epgUrl", "").put("gpToken", "").put("vkToken", "").put("status", "new")
                    .put("newVersion", "0").put("epgId", "").put("secret", "").put("localXml", "1")
                    .put("plistUpdate", "1");
            JSONObject fields = accounts.get(mac);
            if (fields != null) {
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    answer.put(key, fields.get(key));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private static String checkMac(JSONObject params) {
        return account(params.optString("mac")).optString("status").equals("active") ? "registered" : "unregistered";
    }

    /**
     * Accepts a purchase that the Play Store holds; the MAC's account then is paid and active.
     */
    private static synchronized String checkout(JSONObject params) {
        String token = params.optString("purchaseToken");
        String product = params.optString("productId");
        if (!BillingClient.holds(token, product)) {
            return "The store holds no purchase of " + product + " with this token.";
        }
        String mac = params.optString("mac");
        JSONObject fields = accounts.containsKey(mac) ? accounts.get(mac) : new JSONObject();
        try {
            fields.put("user", "user-" + mac).put("status", "active");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        accounts.put(mac, fields);
        return "success";
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
