/*
 * Copies a capture bundled under META-INF/captures on the classpath into a new, randomly named
 * directory in the user's home. It returns a PcapSource that replays that copy filtered on the
 * capture's port.
 */
package com.meldavik.camera.driver.util.test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class PcapSourceUtils {

    private PcapSourceUtils() {}

    /**
     * Each constant pairs a resource file name, which toString returns, with the UDP port
     * PcapSource filters on and a packet count.
     */
    public enum Capture {

        AXIS_RTP_CAPTURE("axis-rtp.pcap", 59076, 584),
        ARECONT_RTP_CAPTURE("arecont-rtp.pcap", 54698, 2615);

        private int port;
        private int packets;
        private String name;

        Capture(String name, int port, int packets) {
            this.port = port;
            this.packets = packets;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public int getCapturePort() {
            return port;
        }

        public int getTotalPackets() {
            return packets;
        }
    }

    public static PcapSource get(Capture capture, boolean loop) throws IOException {
        String resource = String.format("META-INF/captures/%s", capture.toString());
        InputStream is = capture.getClass().getClassLoader().getResourceAsStream(resource);

        Path path = Paths.get(System.getProperty("user.home"), UUID.randomUUID().toString());
        path = Files.createDirectories(path);
        File dir = path.toFile();
        // deleteOnExit removes entries in reverse order of registration, so the file registered
        // below is deleted first and the then-empty directory after it.
        dir.deleteOnExit();

        File pcap = new File(path.toFile(), capture.toString());
        pcap.deleteOnExit();

        FileUtils.copyInputStreamToFile(is, pcap);

        return new PcapSource(pcap, capture.getCapturePort(), loop);
    }

}
