/*
 * Turns H.264 SEI payloads into per-source motion start and stop events. Callers hand buffers to
 * newEventCandidate, which starts one consumer task on the driver executor if none is running and
 * queues each non-empty buffer. The consumer takes candidates in arrival order, reads the leading
 * bytes and sends a MotionEvent to the registered receiver only when a source's state flips. stop
 * cancels the task, and the next candidate starts a new one.
 */
package com.meldavik.camera.driver.arecont;

import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.core.DriverContext;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArecontEventReceiver {
    private static final Logger                  LOG              = LoggerFactory.getLogger(ArecontEventReceiver.class);

    private String                               deviceId;
    private DriverContext                        context;
    private Future<?>                            consumerFuture;
    private BlockingQueue<EventCandiate>         buffers;
    /**
     * Volatile so that a receiver set from another thread is seen by the consumer task; while
     * empty, candidates are still taken from the queue but dropped with a warning.
     */
    private volatile Optional<EventReceiver>     eventReceiver;
    /**
     * Last state reported per source id, read and written from the consumer task; a source with no
     * entry counts as inactive, so its first inactive packet sends no event.
     */
    private Map<String, Boolean>                 motionActiveMap = new HashMap<>();

    public ArecontEventReceiver(DriverContext context, String deviceId) {
        this.context = Objects.requireNonNull(context);
        this.deviceId = Objects.requireNonNull(deviceId);
        this.buffers = new LinkedBlockingQueue<>();
        this.eventReceiver = Optional.empty();
    }

    public void setEventRecevier(EventReceiver receiver) {
        this.eventReceiver = Optional.ofNullable(receiver);
    }

    /**
     * Start runs on every call but submits a consumer only while none is recorded. The unbounded
     * queue accepts every readable buffer; null or empty ones are logged and not queued.
     */
    public void newEventCandidate(ByteBuf buffer, String sourceId) {
        start();
        if (buffer != null && buffer.isReadable()) {
            this.buffers.offer(new EventCandiate(buffer, sourceId));
        } else {
            LOG.debug("Unable to process null or empty event RTP packet buffer");
        }
    }

    /**
     * Synchronized so that two concurrent first calls cannot submit two consumers.
     */
    public synchronized void start() {
        if (this.consumerFuture == null) {
            LOG.debug("Starting Arecont event reciever");
            this.consumerFuture = context.getDriverEnvironment().getExecutor().submit(this::consume);
        }
    }

    /**
     * Cancelling interrupts the consumer; candidates still queued stay there and are processed
     * once a later candidate restarts it.
     */
    public synchronized void stop() {
        if (this.consumerFuture != null) {
            LOG.debug("Stopping Arecont event reciever");
            this.consumerFuture.cancel(true);
            this.consumerFuture = null;
        }
    }

    private final class EventCandiate {
        ByteBuf buffer;
        String  sourceId;

        EventCandiate(ByteBuf buffer, String sourceId) {
            this.buffer = buffer;
            this.sourceId = sourceId;
        }
    }

    private void consume() {
        try {
            // The loop ends when the flag is seen here or when take throws InterruptedException.
            while (!Thread.interrupted()) {
                EventCandiate candidate = this.buffers.take();

                try {
                    ByteBuf sei = candidate.buffer;
                    String sourceId = candidate.sourceId;

                    if (this.eventReceiver.isPresent()) {
                        // A first byte of 0x01 followed by a non-zero byte signals active motion
                        if (sei.readByte() == 0x01 && sei.readByte() > 0x00) {
                            // Only a change of state is reported; repeated active packets for an
                            // already active source send nothing.
                            if (!motionActiveMap.getOrDefault(sourceId, false)) {
                                LOG.debug("Motion is Active for device '{}' and source '{}'", context.getIpAddressAsStr(), sourceId);
                                motionActiveMap.put(sourceId, true);
                                sendEvent(this.eventReceiver.get(), true, sourceId);
                            }
                        } else {
                            if (motionActiveMap.getOrDefault(sourceId, false)) {
                                LOG.debug("Motion is InActive for device '{}' and source '{}'", context.getIpAddressAsStr(), sourceId);
                                motionActiveMap.put(sourceId, false);
                                sendEvent(this.eventReceiver.get(), false, sourceId);
                            }
                        }
                    } else {
                        LOG.warn("Unable to process event, EventRecever not available for device '{}'", context.getIpAddressAsStr());
                    }
                } catch (RuntimeException e) {
                    LOG.warn("Unable to process event for device '{}'", context.getIpAddressAsStr(), e);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status cleared by the exception before the task ends.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The event time is when the consumer handles the packet, not when the packet arrived.
     */
    private void sendEvent(EventReceiver receiver, boolean active, String sourceId) {
        receiver.newEvent(MotionEvent.builder()
                .active(active)
                .deviceId(this.deviceId)
                .sourceId(sourceId)
                .eventTime(DateTime.now())
                .build());

    }

}
