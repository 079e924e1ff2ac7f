/*
 * Turns one media file into simulated cameras for addresses in a configured subnet. On activation
 * it demuxes the configured source and picks the first video track and the first audio track with
 * a supported type. Each track runs through a rate-controlled pipeline into a Replicator. Every
 * driver built by getDeviceDriver takes its own output from those shared replicators, so all fake
 * devices show the same stream, and it can also get a timed event source. Drivers are kept in a
 * weak-valued cache so getCachedDriver can find them later. start must complete before the other
 * methods run, because they read the fields it sets.
 */
package com.meldavik.camera.driver.fake;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapMaker;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDescription;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.javkit.StreamInfo;
import com.meldavik.javkit.StreamType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.reception.RateController;
import com.meldavik.stargate.media.pipeline.transmission.JavkitDemuxSource;
import com.meldavik.stargate.media.pipeline.util.Replicator;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.net.util.SubnetUtils;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
@Component(configurationPolicy = ConfigurationPolicy.REQUIRE,
        service = {DeviceDriverFactory.class, FakeDriverFactory.class})
@Designate(ocd = FakeDriverFactory.Config.class)
public class FakeDriverFactory implements DeviceDriverFactory {

    
    private static final Logger LOG = LoggerFactory.getLogger(FakeDriverFactory.class);

    // Video media types the fake can serve; start rejects a first video track whose type is not a
    // key here, and getDeviceDriver maps the chosen type to the driver API format.
    private static final Map<MediaType, VideoFormat> formatMap =
            ImmutableMap.<MediaType, VideoFormat>builder()
            .put(MediaTypes.H264, VideoFormat.H264)
            .put(MediaTypes.MPEG4, VideoFormat.MPEG4)
            .build();
    
    // Supported audio types; an audio track of any other type is ignored, leaving the fake without
    // audio unless a later audio track matches.
    private static final Map<MediaType, com.meldavik.camera.driver.api.AudioFormat> audioFormatMap =
            ImmutableMap.<MediaType, com.meldavik.camera.driver.api.AudioFormat>builder()
            .put(MediaTypes.PCMU, com.meldavik.camera.driver.api.AudioFormat.PCMU)
            .put(MediaTypes.PCMA, com.meldavik.camera.driver.api.AudioFormat.PCMA)
            .put(MediaTypes.L16, com.meldavik.camera.driver.api.AudioFormat.L16)
            .put(MediaTypes.AAC, com.meldavik.camera.driver.api.AudioFormat.AAC)
            .build();
    
    @ObjectClassDefinition
    @interface Config {
        @AttributeDefinition
        String source();
        @AttributeDefinition
        String driverId();
        @AttributeDefinition
        String subnet();
        /**
         * Number of identical tracks each fake video source reports and emits for every frame.
         */
        @AttributeDefinition(required = false)
        int trackCount() default 1;
        @AttributeDefinition(required = false)
        boolean sendEvents() default false;
        /**
         * Event timings are in seconds and FakeEventSource scales them to milliseconds, so the
         * defaults give active spells of 10 to 11 s and quiet spells of 1000 to 1100 s. A minimum
         * above its maximum makes the event thread fail.
         */
        @AttributeDefinition(required = false)
        int eventMinActiveTime() default 10;
        @AttributeDefinition(required = false)
        int eventMaxActiveTime() default 11;
        @AttributeDefinition(required = false)
        int eventMinInactiveTime() default 1000;
        @AttributeDefinition(required = false)
        int eventMaxInactiveTime() default 1100;
        /**
         * Upper-cased and matched against DriverEventType names, so "motion" becomes MOTION; an
         * unknown name makes getDeviceDriver throw IllegalArgumentException when sendEvents is on.
         */
        @AttributeDefinition(required = false)
        String eventType() default "motion";
    }
    
    private UUID driverId;
    private String source;
    private SubnetUtils.SubnetInfo subnet;
    // Demuxer over the configured source; started at the end of start and stopped in stop.
    private JavkitDemuxSource src;
    // Fan-out points for the selected video and audio tracks: each driver calls createSource on
    // them, so the file is read once however many fake devices exist.
    private Replicator replicator;
    private Replicator audioReplicator;
    private Config conf;
    // Track indices within src chosen by start; audioStreamIndex is meaningful only when hasAudio
    // is true.
    private int streamIndex;
    private int audioStreamIndex;
    private String fmtp;
    // Keyed by the driver's device id. Values are weak, so an entry vanishes once nothing else
    // holds the driver.
    private Map<String, FakeDeviceDriver> deviceCache = new MapMaker().weakValues().makeMap();
    // Command registrations made in start; stop closes both.
    private Resource gopHandler;
    private Resource framerateHandler;
    private MediaType format;
    private MediaType audioFormat;
    private int audioChannels;
    private int audioSampleRate;
    // Video bitrate in bits per second, 5,000,000 when the source reports zero or less.
    private int bitrate;
    // True only once an audio track whose type is in audioFormatMap has been found.
    private boolean hasAudio;
    
    @Activate
    public void start(Config config) throws IOException {
        // UUID.fromString throws IllegalArgumentException for a malformed id, failing activation
        // before the source is opened.
        driverId = UUID.fromString(config.driverId());
        source = config.source();
        LOG.info("Starting faker with {} and {}", driverId, source);

        src = new JavkitDemuxSource(source);
        // foundVideo lets the first video track win; later video tracks are only logged. Example:
        // tracks video, PCMU audio, video select index 0 for video and index 1 for audio.
        for (int i = 0, foundVideo = 0; i < src.getTrackCount(); i++) {
            StreamInfo info = src.getTrackInfo(i);
            LOG.info("Examining stream {}, type {}, codec {}", i, info.getType(),
                        info.getCodec());
            if (info.getType() == StreamType.STREAM_TYPE_VIDEO && foundVideo == 0) {
                streamIndex = i;
                fmtp = src.getFmtpLine(streamIndex);
                format = src.getFormat(streamIndex);
                bitrate = src.getTrackBitrate(streamIndex);
                if (bitrate <= 0) {
                    bitrate = 5000000;
                }
                // Throws IllegalStateException, failing activation, when the first video track is
                // neither H264 nor MPEG4.
                Preconditions.checkState(formatMap.containsKey(format), "Unsupported media type");
                foundVideo = 1;

            }
            else if (info.getType() == StreamType.STREAM_TYPE_AUDIO && !hasAudio){
                audioStreamIndex = i;
                audioFormat = src.getFormat(audioStreamIndex);
                hasAudio = audioFormatMap.containsKey(audioFormat);
                audioChannels = info.getAudioChannels();
                audioSampleRate = info.getAudioSampleRate();
            }

        }

        replicator = new Replicator(true);
        audioReplicator = new Replicator(true);

        // The same FakerStats object sits in the video pipeline and backs both the gopsize and
        // framerate commands under faker.
        FakerStats stats = new FakerStats();
        this.gopHandler = CommandHandlerUtil.registerHandler(stats, "faker", new String [] {
            "gopsize"
        });
        this.framerateHandler = CommandHandlerUtil.registerHandler(stats, "faker", new String [] {
                "framerate"
        });

        // Video path: demuxed track, then stats, then a RateController, then the replicator that
        // every driver reads from.
        Pipeline.Builder pipe = Pipeline.builder()
            .source(src.getTrackSource(streamIndex))
            .transform(stats)
            .transform(new RateController())
            .sink(this.replicator);

        // Audio gets its own chain on the same builder, with rate control but no stats.
        if(hasAudio){
        	pipe.source(src.getTrackSource(audioStreamIndex)).transform(new RateController())
            .sink(audioReplicator);
        }
        // The subnet and conf are set only after the pipeline and demuxer start, so supportsDevice
        // and getDeviceDriver depend on start having completed.
        pipe.build().start();
        src.start();
        SubnetUtils subnetUtil = new SubnetUtils(config.subnet());
        subnet = subnetUtil.getInfo();
        LOG.info("Subnet for faker: {}", subnet);
        this.conf = config;
    }
    
    @Deactivate
    public void stop() {
        src.stop();
        gopHandler.close();
        framerateHandler.close();
    }
    
    @Override
    public boolean supportsDevice(InetAddress address,
            Optional<Credentials> credentials) {
        LOG.info("Supports device? {}", address);
        return subnet.isInRange(address.getHostAddress());
    }

    @Override
    public boolean supportsDevice(DiscoveredDevice device,
            Optional<Credentials> credentials) {
        LOG.info("Supports device? {}", device.getIp().getHostAddress());
        return subnet.isInRange(device.getIp().getHostAddress());
    }

    @Override
    public boolean canCreateDriver(UUID deviceDriverId) {
        // Only the configured driver UUID is accepted.
        return deviceDriverId.equals(driverId);
    }

    @Override
    public DeviceDriver getDeviceDriver(InetAddress address, Optional<Credentials> credentials) {
        // With sendEvents on, each driver gets its own event source thread, started here before
        // the driver is built.
        FakeEventSource eventSrc = null;
        if (this.conf.sendEvents()) {
            eventSrc = new FakeEventSource(address.getHostAddress(),
                    DriverEventType.valueOf(this.conf.eventType().toUpperCase()),
                    this.conf.eventMinActiveTime(), this.conf.eventMaxActiveTime(),
                    this.conf.eventMinInactiveTime(), this.conf.eventMaxInactiveTime());
            eventSrc.startAsync();
        }
        FakeDeviceDriver driver = new FakeDeviceDriver(
                this.driverId,
                address,
                Optional.ofNullable(eventSrc),
                new FakeVideoDataSource(address.getHostAddress()
                    + ":camera:video", this.replicator.createSource(),
                     formatMap.get(format), fmtp, this.conf.trackCount(), bitrate),
                hasAudio ? new FakeAudioDataSource(address.getHostAddress()
                        + ":camera:audio", this.audioReplicator.createSource(),
                         audioFormatMap.get(audioFormat), audioSampleRate, audioChannels) : null);
        
        // A later driver with the same device id replaces the earlier one in the cache.
        this.deviceCache.put(driver.getDeviceInformation().getId(), driver);
        
        SleepUtil.sleepForMillis(50L);
        return driver;
    }

    @Override
    public DeviceDriver getDeviceDriver(DiscoveredDevice device,
            Optional<Credentials> credentials)
            throws DeviceNotSupportedException {
        // Discovery results are handled by address alone.
        return getDeviceDriver(device.getIp(), credentials);
    }

    @Override
    public DeviceDriver getDeviceDriver(UUID cameraDriverId,
            InetAddress address, Optional<Credentials> credentials) {
        return getDeviceDriver(address, credentials);
    }

    @Override
    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        // FakeEventOnDemand keys this factory by the driver id read from the first element of this
        // one-element list.
        DriverDescription driverDescription = DriverDescription.builder()
                .driverId(driverId).driverVersion(1).name("FakeDriver")
                .supportedDevices(ImmutableList
                        .<DeviceDescription>builder()
                        .add(new DeviceDescription("Fake", "ALL",
                                DeviceTypeEnum.CAMERA)).build())
                .build();
        return ImmutableList.<DriverDescription>builder()
                .add(driverDescription).build();
    }
    
    // Empty when no driver was created with that id, or when it has since been garbage-collected.
    public Optional<FakeDeviceDriver> getCachedDriver(String id) {
        return Optional.ofNullable(this.deviceCache.get(id));
    }
    
    private DriverEnvironment env;
    
    @Reference
    public void setDriverEnvironment(DriverEnvironment driverEnvironment) {
        this.env = driverEnvironment;
    }
    
}
