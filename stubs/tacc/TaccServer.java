/*
 * Stand-in for the TACC message service behind TaccClient.TACC_URL_GET, which can't be had: a small
 * HTTP server on the JDK's com.sun.net.httpserver that serves stored messages by key,
 * GET <base>/get/<key> -> the message as UTF-8 text, 404 for an unknown key.
 *
 * Start: java -cp target/classes tacc.TaccServer [port] [key=message ...], then point the client at
 * it with -Dtacc.url=http://127.0.0.1:<port>/get/
 */
package tacc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaccServer {

    private static final String GET = "/get/";

    private final HttpServer server;
    private final Map<String, String> messages = new ConcurrentHashMap<String, String>();

    private TaccServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(GET, this::handle);
        server.start();
    }

    /** Starts the server on the port, 0 for a free one. */
    public static TaccServer start(int port) throws IOException {
        return new TaccServer(port);
    }

    /** The address that tacc.url takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + GET;
    }

    public void putMessage(String key, String message) {
        messages.put(key, message);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(GET.length()), "UTF-8");
        String message = messages.get(key);
        if (message == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        TaccServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            server.putMessage(pair[0], pair[1]);
        }
        System.out.println("TACC stand-in at " + server.getUrl());
    }
}
