/*
 * Turns a camera's key/value parameter set, together with its address, RTSP port, audio input
 * count and a resolution lookup, into driver-level descriptions. getDeviceInformation builds an
 * identity from the MAC parameter, getVideoStreams yields one or two video stream descriptions
 * depending on the stream mode, and getAudioStream yields an audio stream only for G_711. The
 * builder copies its fields into a new instance without validation. The getters can then be called
 * in any order, since none of them changes state.
 */
package com.meldavik.camera.driver.panasonic;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.util.Parameters;

import java.net.InetAddress;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceData {
    private static final String UNKNOWN_VALUE = "unknown";
    private static final Logger LOG = LoggerFactory.getLogger(DeviceData.class);

    private Parameters params;
    private DeviceTypeEnum deviceType;
    private int rtspPort;
    private InetAddress address;
    private int audioInputs;
    /**
     * Maps a video format to the resolutions the camera supports; getResolutionFromWidth searches
     * this list by width.
     */
    private Function<VideoFormat, ImmutableList<Resolution>> supportedResolutionsFunc;

    private DeviceData() {}

    /**
     * Throws when the parameters have no MAC entry, because the id is derived from it.
     */
    public DeviceInformation getDeviceInformation() {
        Optional<String> mac = this.params.get("MAC");

        if (!mac.isPresent()) {
            throw new RuntimeException(
                    String.format("Device at '%s' did not provide mac address, unable to create unique id",
                            this.address.getHostAddress()));
        }

        // A name-based UUID of the MAC string's bytes, so the same MAC always yields the same id
        // across restarts.
        String id = UUID.nameUUIDFromBytes(mac.get().getBytes()).toString();

        return DeviceInformation.builder()
                .withId(id)
                .withVendor("Panasonic")
                .withDeviceType(this.deviceType)
                .withModelNumber(this.params.getOrDefault("NAME", UNKNOWN_VALUE))
                .withFirmwareVersion(this.params.getOrDefault("VERSION", UNKNOWN_VALUE))
                .withMacAddress(mac.get())
                .build();
    }

    /**
     * H264 mode gives two streams with RTSP paths ending stream_1 and stream_2, MPEG_4 mode gives
     * one stream on the mpeg4 path, and any other mode gives an empty list. Missing bitrate or
     * width parameters become 0, and a missing delivery setting becomes UNKNOWN.
     */
    public ImmutableList<VideoStream> getVideoStreams() {

        final Function<String, StreamDeliveryMode> mapper = StreamDeliveryMode::fromString;
        // When the camera reports no StreamMode, MPEG_4 is assumed.
        StreamMode mode = getStreamMode(this.params);

        // A width of 0 from a missing parameter later becomes a 0x0 resolution rather than a
        // lookup.
        if (mode == StreamMode.H264) {
            int width1 = params.getOrDefault("iResolution_h264", Integer.class, 0);
            int width2 = params.getOrDefault("iResolution_h264_2", Integer.class, 0);

            VideoStream.Builder builder = VideoStream.builder();
            return ImmutableList.of(
                    builder.withId(1)
                            .withFormat(VideoFormat.H264)
                            .withBitRate(params.getOrDefault("iBitrate_h264", Integer.class, 0))
                            .withResolution(getResolutionFromWidth(VideoFormat.H264, width1))
                            .withDeliveryMode(params.getOrDefault("sDelivery_h264",
                                    mapper,
                                    StreamDeliveryMode.UNKNOWN))
                            .withRtspUri(URI.create(String.format("rtsp://%s:%d/MediaInput/h264/stream_1",
                                    address.getHostAddress(), rtspPort)))
                            .build(),
                    builder.withId(2)
                            .withBitRate(params.getOrDefault("iBitrate_h264_2", Integer.class,
                                    0))
                            .withResolution(getResolutionFromWidth(VideoFormat.H264, width2))
                            .withDeliveryMode(params.getOrDefault("sDelivery_h264_2",
                                    mapper,
                                    StreamDeliveryMode.UNKNOWN))
                            .withRtspUri(URI.create(String.format("rtsp://%s:%d/MediaInput/h264/stream_2",
                                    address.getHostAddress(), rtspPort)))
                            .build());
        }
        // MPEG-4
        else if (mode == StreamMode.MPEG_4) {
            int width = params.getOrDefault("iResolution", Integer.class, 0);

            VideoStream.Builder builder = VideoStream.builder();
            return ImmutableList.of(builder
                    .withId(1)
                    .withFormat(VideoFormat.MPEG4)
                    .withResolution(getResolutionFromWidth(VideoFormat.MPEG4, width))
                    .withBitRate(params.getOrDefault("iBitrate", Integer.class, 0))
                    .withDeliveryMode(params.getOrDefault("sDelivery", mapper, StreamDeliveryMode.UNKNOWN))
                    .withRtspUri(URI.create(String.format("rtsp://%s:%d/MediaInput/mpeg4", address.getHostAddress(),
                            rtspPort)))
                    .build());
        }

        return ImmutableList.of();
    }

    /**
     * Empty when the device has no audio inputs, or when the reported encoding is anything other
     * than G_711. A missing aEnc parameter counts as G_726 and so also yields empty.
     */
    public Optional<AudioStream> getAudioStream() {
        if (this.audioInputs == 0) {
            return Optional.empty();
        }

        StreamMode mode = getStreamMode(this.params);
        // Audio is carried on the RTSP path of the current video mode: the h264 path in H264 mode
        // and the mpeg4 path in every other mode.
        final String uri = String.format("rtsp://%s:%d/MediaInput/%s", address.getHostAddress(), rtspPort,
                (mode == StreamMode.H264) ? "h264" : "mpeg4");
        final Optional<AudioEncoding> encodingOpt = this.params.get("aEnc", AudioEncoding::fromString);
        final AudioEncoding encoding = encodingOpt.isPresent() ? encodingOpt.get() : AudioEncoding.G_726;

        if (encoding != AudioEncoding.G_711) {
            LOG.warn("Unsupported audio encoding returned for camera '{}'", this.address.getHostAddress());
            return Optional.empty();
        }

        // Only G_711 reaches this point, so the bitrate is read from aBitrate2.
        final int bitrate = (encoding != AudioEncoding.G_711) ?
                this.params.getOrDefault("aBitrate", Integer.class, 0) :
                this.params.getOrDefault("aBitrate2", Integer.class, 0);

        // The mode comes from aEnable and defaults to OFF, in which case the returned stream
        // reports isEnabled() as false.
        return Optional.of(AudioStream.builder()
                .withEncoding(encoding)
                .withBitRate(bitrate)
                .withSampleRate(this.params.getOrDefault("aInInterval", Integer.class, 0))
                .withRtspUri(URI.create(uri))
                .withMode(this.params.getOrDefault("aEnable", AudioMode::fromString, AudioMode.OFF))
                .build());
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Reads StreamMode from the given parameter set, falling back to MPEG_4 when it is absent.
     */
    StreamMode getStreamMode(Parameters params) {
        return params.getOrDefault("StreamMode", StreamMode::fromString, StreamMode.MPEG_4);
    }

    /**
     * Matches on width alone and returns the first supported resolution with that width. A width
     * of 0 returns 0x0 without consulting the lookup function, and a width with no match returns
     * null.
     */
    Resolution getResolutionFromWidth(VideoFormat format, int width) {
        if (width == 0) {
            return new Resolution(0, 0);
        }

        ImmutableList<Resolution> list = this.supportedResolutionsFunc.apply(format);

        for (Resolution res : list) {
            if (res.width == width) {
                return res;
            }
        }

        return null;
    }

    public static class Builder {
        private Parameters params;
        private DeviceTypeEnum deviceType;
        private InetAddress address;
        private int rtspPort;
        private int audioInputs;
        private Function<VideoFormat, ImmutableList<Resolution>> supportedResolutionsFunc;

        public Builder withRtspPort(int port) {
            this.rtspPort = port;
            return this;
        }

        public Builder withParameters(Parameters params) {
            this.params = Objects.requireNonNull(params);
            return this;
        }

        public Builder withAddress(InetAddress inet) {
            this.address = Objects.requireNonNull(inet);
            return this;
        }

        public Builder withDeviceType(DeviceTypeEnum type) {
            this.deviceType = Objects.requireNonNull(type);
            return this;
        }

        public Builder withSupportedResFunction(Function<VideoFormat, ImmutableList<Resolution>> func) {
            this.supportedResolutionsFunc = Objects.requireNonNull(func);
            return this;
        }

        public Builder withAudioInputs(int audioInputs) {
            this.audioInputs = audioInputs;
            return this;
        }

        public DeviceData build() {
            DeviceData data = new DeviceData();
            data.address = this.address;
            data.deviceType = this.deviceType;
            data.params = this.params;
            data.rtspPort = this.rtspPort;
            data.audioInputs = this.audioInputs;
            data.supportedResolutionsFunc = this.supportedResolutionsFunc;
            return data;
        }
    }
}
