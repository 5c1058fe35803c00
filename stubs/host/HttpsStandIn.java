/*
 * Stand-in for the internet the app talks to (the CodeRon cloud, GitHub, the AI services), which
 * can't be had here: one HTTPS server on port 443 of a loopback address, reached under the code's
 * own host names through the JDK's jdk.net.hosts.file, with a certificate for those names that the
 * JVM trusts through javax.net.ssl.trustStore. The build makes both files (target/standin-hosts,
 * target/standin.p12), and the JVM gets them where it starts (the pom's argLine, stubs/start).
 * Each request goes to the site registered for its Host header.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Routes each HTTPS request to the Site registered under its Host header (with :443 stripped);
 * start builds one server per JVM, keyed by the same PKCS12 file the JVM trusts. Handlers get
 * header names lowercased with only their first value, and the headers, type and status of their
 * Response are copied onto the exchange. An unregistered host gives a 404 JSON error, and any
 * exception while reading or handling the request gives a fixed 500 body.
 */
public final class HttpsStandIn {
    public interface Site {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String host, method, path, query;
        public final Map<String, String> headers = new ConcurrentHashMap<>();
        public final byte[] body;

        public Request(String host, String method, String path, String query, byte[] body) {
            this.host = host; this.method = method; this.path = path; this.query = query == null ? "" : query; this.body = body;
        }

        public String text() { return new String(body, StandardCharsets.UTF_8); }

        public JSONObject json() throws Exception { return body.length == 0 ? new JSONObject() : new JSONObject(text()); }

        /** The bearer token, or null. */
        public String bearer() {
            String value = headers.get("authorization");
            return value != null && value.startsWith("Bearer ") ? value.substring(7) : null;
        }
    }

    public static final class Response {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new ConcurrentHashMap<>();

        public Response(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        public static Response json(int status, Object body) {
            return new Response(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Response error(int status, String code, String message) throws Exception {
            return json(status, new JSONObject().put("error", message).put("code", code));
        }

        public Response header(String name, String value) { headers.put(name, value); return this; }
    }

    private static HttpsStandIn running;
    final Map<String, Site> sites = new ConcurrentHashMap<>();

    /** The one server of this JVM, on the loopback address the hosts file names for the stand-ins. */
    public static synchronized HttpsStandIn start() throws Exception {
        if (running != null) return running;
        String address = System.getProperty("coderon.standin.address", "127.0.0.1");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/standin.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpsStandIn stand = new HttpsStandIn();
        server.createContext("/", stand::serve);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "https-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        running = stand;
        return stand;
    }

    public void site(String host, Site site) {
        sites.put(host, site);
    }

    void serve(HttpExchange exchange) throws java.io.IOException {
        Response response;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            Request request = new Request(host, exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestBody().readAllBytes());
            exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
            Site site = sites.get(host);
            response = site == null ? Response.error(404, "not_found", "Unknown host " + host) : site.handle(request);
        } catch (Exception error) {
            response = Response.json(500, "{\"error\":\"stand-in failure\",\"code\":\"internal\"}");
        }
        response.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.getResponseHeaders().set("Content-Type", response.type);
        // Length -1 tells the JDK server that no body follows, since 0 would instead mean a
        // chunked body of unknown length.
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        if (response.body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(response.body); }
        exchange.close();
    }
}
