/*
 * Stand-in for the app's update server and the HTTP DNS service it asks first, for runs and
 * tests on this machine only. One HTTP server on loopback:
 *   /d?dn=NAME  answers NAME's address as this machine's resolver gives it (empty when unknown);
 *   any other path answers the file of that name from the folder it serves, 404 when there is none.
 * Start: java stubs/UpdateServer.java [port] [folder]    (defaults: 8080 and stubs/; port 0 picks
 * a free one). It prints the port it listens on.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
        System.out.println("Serving " + folder + " on port " + server.getAddress().getPort());
    }

    private static void serve(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/d") && query != null && query.startsWith("dn=")) {
            String address;
            try {
                address = InetAddress.getByName(query.substring(3)).getHostAddress();
            } catch (UnknownHostException e) {
                address = "";
            }
            answer(exchange, 200, address.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = folder.resolve(path.substring(1));
        if (Files.isRegularFile(file)) {
            answer(exchange, 200, Files.readAllBytes(file));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
