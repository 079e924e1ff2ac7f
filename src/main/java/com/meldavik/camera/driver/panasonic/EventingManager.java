/*
 * Runs a small Netty TCP server on the local address that receives the camera's binary event
 * notifications and forwards them as alarm and motion events to the optional EventReceiver.
 * enableEventingSupport starts the server if needed and then asks the camera, via PanasonicClient,
 * to send notifications to the chosen port. stop() shuts the server down and unregisters that
 * address. The running flag guards start and stop, and the configuration reference can be swapped
 * while Netty threads read it.
 */
package com.meldavik.camera.driver.panasonic;

import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.core.DriverContext;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventingManager {
    private static final Logger LOG = LoggerFactory.getLogger(EventingManager.class);

    private String driverId;
    private String cameraId;
    private AtomicBoolean running;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Optional<EventReceiver> eventReceiver;
    private DriverContext context;
    private int listeningPort;
    private PanasonicClient client;
    private InetAddress localAddr;
    private ChannelFuture closeFuture;
    // used to check if alarm signals are normally open/closed
    private AtomicReference<Configuration> configuration;

    public EventingManager(String driverId, String cameraId, EventReceiver eventReceiver, DriverContext context,
            Configuration config, InetAddress localAddr, PanasonicClient client) {
        this.context = Objects.requireNonNull(context);
        this.localAddr = Objects.requireNonNull(localAddr);
        this.client = Objects.requireNonNull(client);
        // Held in an AtomicReference so that configurationUpdate can replace it while handler
        // threads on the worker group read it in sendAlarmEvent.
        this.configuration = new AtomicReference<>(config);
        this.driverId = Objects.requireNonNull(driverId);
        this.cameraId = Objects.requireNonNull(cameraId);
        this.running = new AtomicBoolean(false);
        // One boss thread is enough to accept connections on the single listening socket.
        this.bossGroup = new NioEventLoopGroup(1);
        this.workerGroup = new NioEventLoopGroup();
        this.eventReceiver = Optional.ofNullable(eventReceiver);
    }

    public void configurationUpdate(Configuration config) {
        this.configuration.set(config);
    }

    /**
     * The server must be running before the camera is configured, because the port passed to the
     * camera is the one the server was bound to. Alarm notifications are requested only when the
     * camera has at least one alarm input and setting the initial terminal state succeeded. The
     * result is true only if both enabling notifications and registering the address succeed. Any
     * exception stops the server and returns false.
     */
    public boolean enableEventingSupport() {
        if (!this.running.get()) {
            start();
        }

        try {
            final int alarms = this.client.getNumberOfAlarmInputs();
            final boolean success = this.client.setInitialAlarmTerminalState(configuration.get().alarmsNormallyOpen());
            return this.client.enableEventNotifications(this.listeningPort, (alarms > 0 && success))
                    && this.client.registerNotificationAddress(this.localAddr.getHostAddress());
        } catch (Exception e) {
            LOG.warn("Unable to configure eventing support, reason: {}", e.getMessage());
            stop();
            return false;
        }
    }

    /**
     * Does nothing while running. After a stop() the event loop groups are shutting down, so fresh
     * ones are created here, which is what allows a restart.
     */
    public void start() {
        if (this.running.get()) {
            return;
        }

        if (this.bossGroup.isShuttingDown()) {
            this.bossGroup = new NioEventLoopGroup(1);
        }
        if (this.workerGroup.isShuttingDown()) {
            this.workerGroup = new NioEventLoopGroup();
        }

        final ServerBootstrap bootstrap = new ServerBootstrap();

        try {
            bootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childOption(ChannelOption.SO_REUSEADDR, true)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {

                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            ChannelPipeline pipeline = ch.pipeline();
                            pipeline.addLast(new NotificationHandler());
                        }

                    });

            // Port 0 lets the operating system choose a free port, which is then read back from
            // the bound channel.
            final int auto = 0;
            final Channel channel = bootstrap.bind(new InetSocketAddress(this.localAddr, auto)).sync().channel();
            this.listeningPort = ((InetSocketAddress) channel.localAddress()).getPort();
            // Kept so that stop() can wait for the server channel to close. It is set before
            // running becomes true, so stop() never sees it unset.
            this.closeFuture = channel.closeFuture();

            LOG.info("Event notification server started on port: {}", this.listeningPort);
            this.running.set(true);
        } catch (InterruptedException e) {
            // If binding is interrupted, the groups are released and running stays false, so a
            // later start() will rebuild them.
            this.bossGroup.shutdownGracefully();
            this.workerGroup.shutdownGracefully();
            Thread.currentThread().interrupt();
            LOG.warn("Event notification server interruped while starting");
        }
    }

    public void stop() {
        LOG.info("Received request to shutdown event notification server");
        // getAndSet makes sure that only one caller performs the shutdown even if stop() is called
        // repeatedly or concurrently.
        final boolean shouldStop = this.running.getAndSet(false);
        if (shouldStop) {
            this.bossGroup.shutdownGracefully();
            this.workerGroup.shutdownGracefully();

            try {
                // Waits for the server channel to close before unregistering the notification
                // address from the camera.
                this.closeFuture.await();
                this.client.unregisterNotificationAddress();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOG.warn("Thread interrupted while waiting for server channel to close");
            } catch (Exception e) {
                LOG.info("Exception thrown while shutting down eventing manager, reason: {}", e.getMessage());
            }

            LOG.info("Event notification server shutdown successfully");
        }
    }

    private class NotificationHandler extends SimpleChannelInboundHandler<ByteBuf> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
            // The first 12 bytes of the message are not used. The byte after
            // them holds the notification type and the channel where the event triggered.
            msg.skipBytes(12);

            // readByte returns a signed value, but the masks below discard the sign extension. For
            // example, 0xE3 gives type 7 and channel 3.
            final int alarmContent = msg.readByte();
            // The low 5 bits give the channel, from 0 to 31, and the high 3 bits give the type,
            // from 0 to 7. For example, 0x43 gives type 2 and channel 3.
            final int channel = alarmContent & 0x1F;
            final NotificationType type = NotificationType.fromInt((alarmContent & 0xE0) >> 5);

            switch (type) {
                case ALARM_HIGH_TO_LOW:
                case ALARM_LOW_TO_HIGH:
                    sendAlarmEvent(type, channel);
                    break;
                case VMD_ALARM:
                    sendMotionEvent(true);
                    break;
                default:
                    break;
            }
        }

        private void sendAlarmEvent(NotificationType type, int channel) {
            LOG.debug("Received alarm notification type '{}' on channel '{}'", type, channel);

            if (EventingManager.this.eventReceiver.isPresent()) {
                // With normally open alarms, a high-to-low transition counts as active; with
                // normally closed alarms, low-to-high counts as active. Alarm events carry the
                // driver id, while motion events carry the camera id.
                boolean alarmHigh = configuration.get().alarmsNormallyOpen() ?
                        type == NotificationType.ALARM_HIGH_TO_LOW :
                        type == NotificationType.ALARM_LOW_TO_HIGH;
                eventReceiver.get().newEvent(AlarmEvent.builder()
                        .active(alarmHigh)
                        .eventTime(DateTime.now())
                        .deviceId(driverId)
                        .sourceId(driverId)
                        .alarmId(Integer.toString(channel))
                        .alarmIndex(channel)
                        .build());
            } else {
                LOG.warn("Unable to process Alarm event, EventReceiver not present.");
            }
        }

        private void sendMotionEvent(boolean active) {
            LOG.debug("Received motion event from '{}'", context.getIpAddressAsStr());

            if (EventingManager.this.eventReceiver.isPresent()) {
                eventReceiver.get().newEvent(MotionEvent.builder()
                        .eventTime(DateTime.now())
                        .active(active)
                        .deviceId(cameraId)
                        .sourceId(cameraId)
                        .build());
            } else {
                LOG.warn("Unable to process motion event, EventReceiver not present.");
            }
        }
    }
}
