/*
 * Replays UDP payloads from a pcap capture file as buffers of a media pipeline source. start
 * submits one PcapRunner to a single-thread executor. The runner opens the file offline, keeps UDP
 * packets whose destination port equals srcPort, copies each payload into a new WrappedBuffer and
 * passes it to pushBuffer. With loop set, the file is reread from its start until the thread is
 * interrupted. stop interrupts that thread through shutdownNow, and awaitCompletion blocks on a
 * latch the runner releases when it finishes normally.
 */
package com.meldavik.camera.driver.util.test;

import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jnetpcap.Pcap;
import org.jnetpcap.nio.JMemory;
import org.jnetpcap.packet.JRegistry;
import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.protocol.tcpip.Udp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PcapSource extends AbstractSource {

    private static final Logger LOG = LoggerFactory.getLogger(PcapSource.class);

    private final int srcPort;
    private final boolean loop;
    private final File packetFile;
    private final ExecutorService executor;
    private CountDownLatch completeSignal;
    private final AtomicBoolean started = new AtomicBoolean(false);

    public PcapSource(File pcapFile, int capturePort, boolean loop) {
        this.packetFile = pcapFile;
        this.srcPort = capturePort;
        this.loop = loop;

        this.completeSignal = new CountDownLatch(1);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns when the runner releases the latch or when the timeout passes, whichever comes
     * first. An interrupt ends the wait early, and the interrupt flag is set again so callers can
     * still see it.
     */
    public void awaitCompletion(long timeout, TimeUnit unit) {
        try {
            completeSignal.await(timeout, unit);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void start() {
        // getAndSet lets only the first call submit a runner; later calls do nothing.
        if (!started.getAndSet(true)) {
            executor.execute(new PcapRunner());
        }
    }

    @Override
    public void stop() {
        // shutdownNow interrupts the runner, which checks the flag before each packet and between
        // passes.
        executor.shutdownNow();
        try {
            executor.awaitTermination(1, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            LOG.warn("Interrupted while waiting for executor termination", e);
        }
    }

    private class PcapRunner implements Runnable {
        @Override
        public void run() {
            final StringBuilder sb = new StringBuilder();
            do {
                LOG.info("Starting PcapRunner with packet file: {}", packetFile);
                Pcap pcapfile = Pcap.openOffline(packetFile.toString(), sb);
                if (pcapfile == null) {
                    String errorMsg = String.format("Error while opening offline capture: %s", sb.toString());
                    LOG.error(errorMsg);
                    throw new RuntimeException(errorMsg);
                }
                JRegistry.mapDLTToId(pcapfile.datalink());

                try {
                    PcapPacket pk = new PcapPacket(JMemory.POINTER);
                    // Any result other than NEXT_EX_OK, such as end of file, ends this pass.
                    while (pcapfile.nextEx(pk) == Pcap.NEXT_EX_OK) {

                        if (Thread.currentThread().isInterrupted())
                            break;

                        Udp udp = new Udp();
                        if (pk.hasHeader(udp) && udp.destination() == srcPort) {
                            WrappedBuffer buf = WrappedBuffer.allocateBuffer(1536);
                            buf.getBufferForWrite().writeBytes(udp.getPayload());
                            pushBuffer(buf);
                        }
                    }
                }
                finally {
                    pcapfile.close();
                }
            } while (loop && !Thread.currentThread().isInterrupted());
            // Reached only when run ends without an exception.
            completeSignal.countDown();
            LOG.info("PcapSource thread ending");
        }
    }

}
