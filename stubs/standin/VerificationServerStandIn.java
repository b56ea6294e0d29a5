/*
 * The key store named by the trust-store system properties also supplies the server's own key, so
 * construction fails if those properties are unset. A txid that was recorded as paid gets status 0
 * with one product entry; any other txid gets status 1 with an empty list. A request that is not a
 * POST, or whose body lacks appid, txid or signdata, gets a 400 with the exception message.
 * lastHost is volatile because handle runs on the server's thread.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN, not the receipt verification server: an HTTPS server on this machine's loopback port 443 for
 * POST /digitalsignconfirm.iap. The build points both verification host names here (stubs/hosts) and makes its key
 * (the trust store in surefire's argLine). A transaction is not paid unless a test calls recordPaid.
 */
public class VerificationServerStandIn {

    private final HttpsServer server;
    private final Map<String, String> paid = new HashMap<>();
    /** The Host header of the last request. */
    public volatile String lastHost;

    private VerificationServerStandIn() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/digitalsignconfirm.iap", this::handle);
        server.start();
    }

    public static VerificationServerStandIn start() throws Exception {
        return new VerificationServerStandIn();
    }

    public void stop() {
        server.stop(0);
    }

    /** The test's own call: this transaction is paid for this product. */
    public void recordPaid(String txid, String productId) {
        paid.put(txid, productId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        lastHost = exchange.getRequestHeaders().getFirst("Host");
        int status = 200;
        String body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new JSONException("not a POST");
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String appId = request.getString("appid");
            String txid = request.getString("txid");
            request.getString("signdata");
            JSONArray product = new JSONArray();
            if (paid.containsKey(txid)) {
                product.put(new JSONObject().put("appid", appId).put("txid", txid).put("product_id", paid.get(txid)));
            }
            body = new JSONObject().put("status", product.length() > 0 ? 0 : 1)
                    .put("detail", product.length() > 0 ? "0000" : "NOT_PAID")
                    .put("message", product.length() > 0 ? "paid" : "not paid").put("product", product).toString();
        } catch (JSONException e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
