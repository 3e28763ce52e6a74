/*
 * Stand-in for the licence server, a host this machine lacks. It is not the real server: as a
 * licence server stand-in it refuses every API call with HTTP 400 and the API's error body for an
 * unknown license. Its oauth/token path is a plain sign-in stand-in that hands out a fresh random
 * token. It records each request it gets, so that tests can see what reached it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInLicenseServer {

    static final String REFUSAL = "{\"status\":400,\"message\":\"license_error\",\"code\":\"license_not_found\"}";

    /** Each request as "METHOD path?query Authorization-header". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Each token that oauth/token handed out. */
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Starts on the loopback address; port 0 takes a free one. */
    public static StandInLicenseServer start(int port) throws IOException {
        StandInLicenseServer standIn = new StandInLicenseServer();
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
        exchange.getRequestBody().readAllBytes();
        int status = 400;
        String body = REFUSAL;
        if (path.endsWith("/oauth/token")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            status = 200;
            body = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInLicenseServer standIn = start(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in at " + standIn.url());
    }
}
