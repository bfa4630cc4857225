// Stand-in for the licence server (stubs/): refuses every claim and does no licence work.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on 127.0.0.1 that answers every request with 403 "refused". */
public final class LicenceServer {

    private final HttpServer http;

    private LicenceServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on {@code port} of 127.0.0.1; 0 picks a free port. */
    public static LicenceServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.createContext("/", exchange -> {
                try (InputStream body = exchange.getRequestBody()) {
                    body.readAllBytes();
                }
                byte[] answer = "refused".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(403, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            http.start();
            return new LicenceServer(http);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }
}
