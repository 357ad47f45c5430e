/*
 * Stand-in for the vendor's licence server, which cannot be had. It answers every registration
 * (an HTTP POST from the activation screen, form-encoded: app, version, firstname, lastname,
 * company, email, code) with 403 and a refusal text, so no phone is ever activated by it.
 * Run: java stubs/LicenceServer.java PORT   (listens on 127.0.0.1:PORT, any path)
 * Point the app at it with the JAD property  Licence-Server: http://127.0.0.1:PORT/activate
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenceServer::refuse);
        server.start();
        System.out.println("Licence stand-in listening on 127.0.0.1:" + port + " (refuses every registration)");
    }

    static void refuse(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            request.write(buffer, 0, n);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + request);
        byte[] reply = "No licence is issued for this phone (licence server stand-in).".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(403, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }
}
