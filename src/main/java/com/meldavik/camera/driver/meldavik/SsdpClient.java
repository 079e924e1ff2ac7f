/*
 * Finds where one device publishes its description document by sending it an SSDP M-SEARCH over
 * UDP and reading the LOCATION header of its reply. The constructor opens one non-blocking
 * datagram channel that every getDdfLocation call reuses until close. Each lookup loops through
 * send, a short sleep and receive until a reply comes from the queried address or the timer runs
 * out.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.base.Joiner;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.exceptional.Transaction;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsdpClient implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(SsdpClient.class);

    /**
     * Each header line is joined with CRLF, and the last element carries the extra CRLF pair that
     * ends the request with a blank line.
     */
    private static final String ssdp = Joiner.on("\r\n").join(
            "M-SEARCH * HTTP/1.1",
            "MX: 30",
            "ST: upnp:rootdevice",
            "MAN: \"ssdp:discover\"",
            "HOST: 239.255.255.250:1900\r\n\r\n");

    private static final byte[] ssdpBytes = ssdp.getBytes(StandardCharsets.UTF_8);

    private DatagramChannel discovery;

    public SsdpClient() throws IOException {
        // If any step after opening throws, the registered rollback closes the channel. tx.end()
        // marks success so the channel stays open.
        try (Transaction<IOException> tx = Transaction.begin(IOException.class)) {
            discovery = DatagramChannel.open();
            tx.registerRollbackAction(discovery::close);
            discovery.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            discovery.configureBlocking(false);
            // Binding to null picks an ephemeral local port, and replies to the requests arrive
            // there.
            discovery.bind(null);
            tx.end();
        }
    }

    public Optional<URI> getDdfLocation(InetAddress addr, int timeoutSeconds) throws IOException {
        LOG.debug("Attempting SSDP discover at {}", addr);
        Timer timer = Timer.createStarted(timeoutSeconds, TimeUnit.SECONDS);
        InetSocketAddress target = new InetSocketAddress(addr, 1900);
        while (!timer.hasExpired()) {
            discovery.send(ByteBuffer.wrap(ssdpBytes), target);
            // The request is sent again on every pass, so a 3 second timeout sends about ten of
            // them at 300 ms apart.
            SleepUtil.sleepForMillis(300);
            ByteBuffer recv = ByteBuffer.allocate(1500);
            // Because the channel is non-blocking, receive returns null at once when no datagram
            // is waiting. Replies from any other host are dropped, and the loop sends again.
            InetSocketAddress receive = (InetSocketAddress) discovery.receive(recv);
            LOG.debug("Received SSDP response from {}", receive);
            if (receive != null && addr.equals(receive.getAddress())) {
                String resp = new String(recv.array(), 0, recv.position(), StandardCharsets.UTF_8);
                // Takes the trimmed text after the colon on a line starting with LOCATION; the match is
                // case-insensitive, and the result is empty when no such line is present.
                Optional<String> loc = Arrays.stream(resp.split("\r\n"))
                        .filter(hr -> hr.regionMatches(true, 0, "LOCATION:", 0, 9))
                        .findAny()
                        .map(hr -> hr.substring(9).trim());
                return loc.map(URI::create);
            }
        }
        return Optional.empty();
    }

    @Override
    public void close() throws IOException {
        discovery.close();
    }
}
