// Stand-in for the operator's licence server, which can't be had: it listens on localhost only and
// refuses every subscription check. Run: java stubs/LicenceServer.java [port] (default 8642).

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println("check " + exchange.getRequestURI());
            // A status that does not begin with '0' is a refusal.
            byte[] body = "1".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("listening on localhost:" + port);
    }
}
