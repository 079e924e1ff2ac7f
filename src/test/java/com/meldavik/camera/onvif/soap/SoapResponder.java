package com.meldavik.camera.onvif.soap;

import com.meldavik.camera.driver.api.Credentials;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * A loopback HTTP server answering SOAP 1.2 posts with the body the handler makes of the action
 * and the request: null answers HTTP 401, a Fault HTTP 400.
 */
final class SoapResponder implements AutoCloseable {
    /**
     * The field is static, so every responder's services share one JAX-RS client.
     */
    private static final Client CLIENT = ClientBuilder.newClient();

    private final HttpServer server;

    SoapResponder(String address, BiFunction<String, String, String> answer) throws IOException {
        // Port 0 lets the system pick a free port, and service() reads it back. Backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 0), 0);
        server.createContext("/", exchange -> {
            // The regex keeps what follows action=, without quotes, up to a quote or semicolon.
            // For example, action="urn:x/GetDate" gives urn:x/GetDate. If action= is absent, the
            // whole header is kept.
            String action = exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*action=\"?([^\";]*).*", "$1");
            String body = answer.apply(action, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = body == null ? new byte[0] : ("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
                    + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=utf-8");
            // Length -1 tells HttpServer that no body follows, which is what the empty 401 reply
            // needs.
            exchange.sendResponseHeaders(body == null ? 401 : body.contains("Fault>") ? 400 : 200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    OnvifService service(Optional<Credentials> credentials, int deviceTimeOffsetSeconds) {
        URI endpoint = URI.create("http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/onvif/device_service");
        // Each call makes a fresh AtomicInteger, so services made from one responder share no
        // offset state.
        return new OnvifService(CLIENT, endpoint, credentials, new AtomicInteger(deviceTimeOffsetSeconds));
    }

    /**
     * A SOAP 1.2 fault with a code (Sender, Receiver) and a subcode with prefix ter or wsse.
     */
    static String fault(String code, String subcode) {
        // For example, fault("Sender", "ter:InvalidArgVal") puts the subcode in both Value and
        // Text. Both prefixes are declared on the Value element.
        return "<s:Fault><s:Code><s:Value>s:" + code + "</s:Value><s:Subcode><s:Value"
                + " xmlns:ter=\"http://www.onvif.org/ver10/error\""
                + " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + subcode + "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">" + subcode
                + "</s:Text></s:Reason></s:Fault>";
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
