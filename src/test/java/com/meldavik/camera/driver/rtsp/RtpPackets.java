/*
 * Test helpers for video sources that deliver RTP packets through a receiver. first() hooks a
 * queue-backed receiver onto the source, waits a bounded time for one packet, and then detaches
 * the receiver and stops the source. receiver() wraps a plain consumer as an RTPReceiver.
 */
package com.meldavik.camera.driver.rtsp;

import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.VideoDataSource;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * For the drivers' tests: streams an RTP video source until its first packet comes; a receiver
 * of its packets.
 */
public final class RtpPackets {

    private RtpPackets() {
    }

    /**
     * Streams the source until its first RTP packet comes, or five seconds pass, then stops it.
     *
     * @return the packet, null if none came
     */
    public static RTPPacket first(VideoDataSource video) throws InterruptedException {
        // The queue is unbounded, so add never refuses a packet handed over by the source.
        BlockingQueue<RTPPacket> packets = new LinkedBlockingQueue<>();
        // The source is initialized before the receiver is attached, and the receiver is cleared
        // before stop.
        video.initialize();
        video.setRTPReceiver(receiver(packets::add));
        // poll returns null once five seconds pass with nothing queued, and first() passes that
        // null on to the caller.
        RTPPacket packet = packets.poll(5, TimeUnit.SECONDS);
        video.clearRTPReceiver();
        video.stop();
        return packet;
    }

    /**
     * @return a receiver that hands each packet on and ignores the clock rate
     */
    public static RTPReceiver receiver(Consumer<RTPPacket> consumer) {
        return new RTPReceiver() {
            @Override
            public void newRTPPacket(RTPPacket packet) {
                consumer.accept(packet);
            }

            @Override
            public void setClockRate(int clockRate) {
            }
        };
    }
}
