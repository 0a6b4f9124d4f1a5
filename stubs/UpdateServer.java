/*
 * Stand-in for the app maker's update server, which can't be had here.
 * It answers GET /ping/<version> with {"hasnewversion": <asked version older than the newest>, "url": <download page>}.
 * Start it with: java stubs/UpdateServer.java <newest version> <download page url> [port, default 8765]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        String newest = args[0];
        String url = args[1];
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ping/", exchange -> {
            String asked = exchange.getRequestURI().getPath().substring("/ping/".length());
            byte[] body = ("{\"hasnewversion\":" + (compare(asked, newest) < 0) + ",\"url\":\"" + url + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("update server on http://localhost:" + port + "/ping/, newest version " + newest);
    }

    /* compares versions such as 4.2.2 and 4.10 part by part */
    static int compare(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int da = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int db = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (da != db) {
                return Integer.compare(da, db);
            }
        }
        return 0;
    }
}
