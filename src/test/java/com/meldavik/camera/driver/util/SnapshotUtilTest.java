/*
 * Runs SnapshotUtil.getSnapshot against a local JDK HttpServer. The server refuses requests that
 * lack the exact Basic credentials, then serves the same bytes as JPEG or HTML depending on the
 * path. The test expects the image bytes back from the JPEG path and a DriverException from the
 * HTML path.
 */
package com.meldavik.camera.driver.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import javax.ws.rs.client.Client;

import org.junit.jupiter.api.Test;

class SnapshotUtilTest {

    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    @Test
    void fetchesAnImageWithTheRequestsCredentials() throws IOException {
        // The exact header value that a Basic client sends for admin:secret.
        String expected = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
        // Binding to loopback with port 0 lets the OS pick a free port, which is read back when
        // the base URI is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean image = exchange.getRequestURI().getPath().equals("/snapshot.jpg");
            // A missing or wrong Authorization header gets a 401 with a Basic challenge, so the
            // request only succeeds if the client answers the challenge with the credentials.
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
                // A length of -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(401, -1);
            } else {
                // Only the path decides the content type, since the body bytes are the same for
                // both paths. The HTML case must therefore be rejected on the type alone.
                exchange.getResponseHeaders().set("Content-Type", image ? "image/jpeg" : "text/html");
                exchange.sendResponseHeaders(200, JPEG.length);
                exchange.getResponseBody().write(JPEG);
            }
            // Closing the exchange ends the response; without it the client would wait for more
            // data.
            exchange.close();
        });
        server.start();
        Client client = HttpClientUtil.newBuilder().withHttpAuthentication().build();
        try {
            URI base = URI.create("http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort());
            Optional<Credentials> credentials = Optional.of(new Credentials("admin", "secret"));

            ByteBuffer snapshot = SnapshotUtil.getSnapshot(base.resolve("/snapshot.jpg"), credentials, client);
            byte[] bytes = new byte[snapshot.remaining()];
            snapshot.get(bytes);
            assertArrayEquals(JPEG, bytes);

            assertThrows(DriverException.class, () -> SnapshotUtil.getSnapshot(base.resolve("/page.html"), credentials, client));
        } finally {
            client.close();
            server.stop(0);
        }
    }
}
