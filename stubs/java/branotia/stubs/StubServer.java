/*
 * Stand-in for the SDK's server, for the tests and the example only. It serves image bundles,
 * zipped at request time from the folders under its bundles folder, and takes payment consents,
 * verifying each customer signature. It listens on the loopback address alone.
 */
package branotia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    public final HttpServer server;
    public final File bundlesDir;

    /**
     * The last consent received, whether or not it was accepted.
     */
    public volatile JSONObject lastConsent;

    /**
     * @param port       0 for any free port
     * @param bundlesDir each folder in it is served as FOLDER.zip under /images/
     */
    public StubServer(int port, File bundlesDir) throws IOException {
        this.bundlesDir = bundlesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/images/", this::serveBundle);
        server.createContext("/customers/", this::takeConsent);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveBundle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        File folder = new File(bundlesDir, name.replaceFirst("\\.zip$", ""));
        File[] files = folder.listFiles();
        if (!name.endsWith(".zip") || name.contains("/") || files == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
        send(exchange, 200, bytes.toByteArray());
    }

    private void takeConsent(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject consent = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            lastConsent = consent;
            String sessionToken = exchange.getRequestHeaders().getFirst("X-Session-Token");
            if (sessionToken == null || sessionToken.isEmpty()) {
                answer.put("status", 1).put("code", 401);
            } else if (!verifies(consent)) {
                answer.put("status", 1).put("code", 403);
            } else {
                answer.put("status", 0).put("code", 0);
            }
        } catch (JSONException e) {
            send(exchange, 400, new byte[0]);
            return;
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean verifies(JSONObject consent) {
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decoder.decode(consent.getString("public_key")));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(keySpec));
            signature.update(consent.getString("payment_consent").getBytes(StandardCharsets.UTF_8));
            return signature.verify(decoder.decode(consent.getString("customer_signature")));
        } catch (Exception e) {
            return false;
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
