// Stand-in for the vendor's web service, which can't be had here: an HTTPS server on this machine's
// loopback address, port 443, with the self-signed key in vendor.p12. It answers
// /php/other-apps?origin=O&store=S from apps.txt (the apps of store S other than O, as
// title##iconURL##package entries joined by $$) and serves the icons under /icons/.
// By hand, from the project's root after mvn test-compile:
//   java -cp target/test-classes example.VendorServer
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {
    static final Path DIR = Paths.get("stubs/vendor");

    public static HttpsServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("vendor.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/php/other-apps", ex ->
                send(ex, otherApps(ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/icons/", ex ->
                send(ex, Files.readAllBytes(DIR.resolve(ex.getRequestURI().getPath().substring(1)))));
        server.start();
        return server;
    }

    static String otherApps(String query) throws IOException {
        Map<String, String> asked = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            asked.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        StringJoiner reply = new StringJoiner("$$");
        // Each line: store, app code, title, icon file, package; tab-separated.
        for (String line : Files.readAllLines(DIR.resolve("apps.txt"))) {
            String[] app = line.split("\t");
            if (app[0].equals(asked.get("store")) && !app[1].equals(asked.get("origin"))) {
                reply.add(app[2] + "##https://www.vendor.example/icons/" + app[3] + "##" + app[4]);
            }
        }
        return reply.toString();
    }

    static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
    }
}
