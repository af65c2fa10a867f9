/*
 * Stand-in for the temp server, which cannot be had here: an HTTP store of
 * bytes on the JDK's own server. POST /files stores the body under a new
 * identifier and answers that identifier as plain text; GET /files/<id>
 * answers the stored bytes, or 404 for an identifier it does not hold.
 * Run alone: java stubs/tempServer/TempServerStandIn.java <port>
 */
package tempServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempServerStandIn {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TempServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        if (exchange.getRequestMethod().equals("POST")) {
            String id = UUID.randomUUID().toString();
            files.put(id, exchange.getRequestBody().readAllBytes());
            answer = id.getBytes(StandardCharsets.UTF_8);
        } else {
            String path = exchange.getRequestURI().getPath();
            answer = files.get(path.substring(path.lastIndexOf('/') + 1));
            if (answer == null) {
                status = 404;
                answer = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Temp server stand-in at " + new TempServerStandIn(Integer.parseInt(args[0])).url());
    }
}
