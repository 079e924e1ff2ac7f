/*
 * Checks that PcapSource replays, in capture order, only the payloads of unfragmented
 * UDP-over-IPv4 packets sent to its port, with or without an 802.1Q tag. capture() writes a small
 * pcap file whose packets are each meant to be kept or skipped. collect() gathers the replayed
 * payloads through the sink, and the two tests run the source once and in a loop.
 */
package com.meldavik.camera.driver.util.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PcapSourceTest {

    private static final int PORT = 5004;

    @TempDir
    Path dir;

    @Test
    void replaysTheUdpPayloadsSentToThePort() throws IOException {
        // The third argument is false here and true in loopsUntilStopped; in that test the
        // payloads repeat until stop.
        PcapSource source = new PcapSource(capture().toFile(), PORT, false);
        List<String> payloads = collect(source);
        source.start();
        source.awaitCompletion(5, TimeUnit.SECONDS);
        source.stop();
        // Of the five records, only the plain and the VLAN-tagged UDP packets to PORT come
        // through. The other port, the TCP protocol number and the later fragment are all skipped.
        assertEquals(List.of("one", "two"), payloads);
    }

    @Test
    void loopsUntilStopped() throws Exception {
        PcapSource source = new PcapSource(capture().toFile(), PORT, true);
        List<String> payloads = collect(source);
        source.start();
        // Waits at most 100 × 20 ms = 2 s for a second pass through the capture.
        for (int i = 0; i < 100 && payloads.size() < 4; i++) {
            Thread.sleep(20);
        }
        source.stop();
        assertTrue(payloads.size() >= 4);
        // The first four payloads show the replay restarting from the first record after the last.
        assertEquals(List.of("one", "two", "one", "two"), payloads.subList(0, 4));
    }

    private static List<String> collect(PcapSource source) {
        // The sink may be called from another thread, so the list is synchronized.
        List<String> payloads = Collections.synchronizedList(new ArrayList<>());
        source.setLinkOut(new Sink() {
            @Override
            public boolean writeBuffer(WrappedBuffer buffer) {
                // Each buffer's readable bytes are the UDP payload, decoded here as ASCII.
                payloads.add(buffer.getBufferForRead().toString(StandardCharsets.US_ASCII));
                return true;
            }

            @Override
            public void stop() {
            }
        });
        return payloads;
    }

    /**
     * A little-endian Ethernet capture: UDP to the port, UDP elsewhere, 802.1Q-tagged UDP to the
     * port, TCP to the port and a later IPv4 fragment.
     */
    private Path capture() throws IOException {
        ByteBuffer file = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        // The pcap global header: magic 0xa1b2c3d4 written little-endian, version 2.4, zone and
        // accuracy 0, snap length 65535, and link type 1 (Ethernet).
        file.putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1);
        record(file, ethernet(false, ipv4(17, 0, udp(PORT, "one"))));
        record(file, ethernet(false, ipv4(17, 0, udp(6000, "other"))));
        record(file, ethernet(true, ipv4(17, 0, udp(PORT, "two"))));
        // Protocol 6 (TCP) wraps a UDP-shaped header to PORT, so only the IP protocol field can
        // exclude it.
        record(file, ethernet(false, ipv4(6, 0, udp(PORT, "tcp"))));
        // A fragment offset of 185 is counted in 8-byte units, so 185 × 8 = 1480 bytes into the
        // datagram, which makes this a later fragment.
        record(file, ethernet(false, ipv4(17, 185, udp(PORT, "fragment"))));
        Path path = dir.resolve("capture.pcap");
        // Only the bytes written so far are saved, not the whole 4096-byte buffer.
        Files.write(path, java.util.Arrays.copyOf(file.array(), file.position()));
        return path;
    }

    private static void record(ByteBuffer file, byte[] packet) {
        // Record header: timestamp 1 s and 0 µs, then the captured and original lengths, both the
        // full packet length.
        file.putInt(1).putInt(0).putInt(packet.length).putInt(packet.length).put(packet);
    }

    private static byte[] ethernet(boolean vlan, byte[] ip) {
        // 18 = 12 zero MAC bytes + a 4-byte VLAN tag + a 2-byte EtherType. The untagged case is
        // trimmed to its position in the return line.
        ByteBuffer frame = ByteBuffer.allocate(18 + ip.length).put(new byte[12]);
        if (vlan) {
            // TPID 0x8100 marks the 802.1Q tag, followed by a TCI of 7.
            frame.putShort((short) 0x8100).putShort((short) 7);
        }
        frame.putShort((short) 0x0800).put(ip);
        return java.util.Arrays.copyOf(frame.array(), frame.position());
    }

    private static byte[] ipv4(int protocol, int fragmentOffset, byte[] payload) {
        return ByteBuffer.allocate(20 + payload.length)
                .put((byte) 0x45).put((byte) 0).putShort((short) (20 + payload.length)).putShort((short) 1)
                .putShort((short) fragmentOffset).put((byte) 64).put((byte) protocol).putShort((short) 0)
                .put(new byte[] {127, 0, 0, 21}).put(new byte[] {127, 0, 0, 1}).put(payload).array();
    }

    private static byte[] udp(int destination, String payload) {
        byte[] data = payload.getBytes(StandardCharsets.US_ASCII);
        // Source port 40000, then the destination, a length of 8 header bytes plus the data, and a
        // zero checksum.
        return ByteBuffer.allocate(8 + data.length)
                .putShort((short) 40000).putShort((short) destination).putShort((short) (8 + data.length)).putShort((short) 0)
                .put(data).array();
    }
}
