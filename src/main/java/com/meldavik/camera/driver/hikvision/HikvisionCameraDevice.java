/*
 * Builds a camera device for one video input of a camera reached through the client's HTTP API,
 * from streaming and PTZ channel listings passed in. The constructor sets empty defaults and
 * derives a stable id from the device's MAC address. It then calls init, which turns this input's
 * streaming channels into RTSP data sources and hands off to initPTZ to attach a PTZ controller
 * when a matching channel supports pan and tilt. Snapshots are delegated to the client using the
 * first stream number seen for this input.
 */
package com.meldavik.camera.driver.hikvision;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.core.BaseCameraDevice;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.hikvision.ptz.HikvisionPtzController;
import com.meldavik.camera.driver.hikvision.ptz.PTZChannel;
import com.meldavik.camera.driver.hikvision.ptz.PTZChannels;
import com.meldavik.camera.driver.hikvision.streaming.HikvisionRtspVideoDataSource;
import com.meldavik.camera.driver.hikvision.streaming.StreamingChannel;
import com.meldavik.camera.driver.hikvision.streaming.StreamingChannels;
import com.meldavik.camera.driver.hikvision.streaming.Video;
import com.meldavik.camera.driver.hikvision.streaming.VideoCodecType;
import com.meldavik.camera.driver.hikvision.streaming.VideoQualityControlType;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class HikvisionCameraDevice extends BaseCameraDevice {


	/**
	 * The Hikvision client.
	 */
	private HikvisionClient client;

	/**
	 * The video input channel id. 1 based.
	 */
	private int videoChannelId;

	/**
	 * The identifier.
	 */
	private String id;

	/**
	 * The first streaming channel identifier.
	 */
	private Integer firstStreamingChannelId;

	/**
	 * This variable holds the collection of capabilities for this device.
	 */
	private ImmutableSet<Capabilities> capabilities;

	/**
	 * This variable holds the collection of sources for each channel.
	 */
	private ImmutableList<VideoDataSource> dataSources;

	/**
	 * This variable holds the optional {@link PTZController} for this device.
	 */
	private Optional<PTZController> ptzController;

	/**
	 * Order matters: the defaults are set before init so a device with no matching channels still
	 * returns empty collections, and id is computed before init because every data source id
	 * embeds it. Fetching the device info is an HTTP call, so construction does network I/O.
	 */
	public HikvisionCameraDevice(HikvisionClient client, DriverContext eventLoop, StreamingChannels streamingChannels,
			PTZChannels ptzChannels, int videoChannelId) {
		super(eventLoop, videoChannelId);
		// Java requires the super call first, so the superclass receives videoChannelId before
		// this check runs.
		Preconditions.checkArgument(videoChannelId >= 1, "videoChannelId must be 1 or greater");
		this.client = Objects.requireNonNull(client);
		this.videoChannelId = videoChannelId;
		capabilities = ImmutableSet.of();
		dataSources = ImmutableList.of();
		ptzController = Optional.empty();
		// use the MAC address as a unique identifier, converted to a UUID
		id = UUID.nameUUIDFromBytes(client.getDeviceInfo().getMacAddress().getBytes()).toString();
		init(Objects.requireNonNull(streamingChannels), Objects.requireNonNull(ptzChannels));
	}

	@Override
	public ImmutableSet<Capabilities> getCapabilities() {
		return capabilities;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public ImmutableList<? extends VideoDataSource> getVideoDataSources() {
		return dataSources;
	}

	@Override
	public PTZController getPTZController() {
		// Only present when initPTZ found an enabled channel for this input with both pan and tilt
		// supported; otherwise callers get UnsupportedOperationException.
		if (ptzController.isPresent()) {
			return ptzController.get();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public FocusIrisController getFocusIrisController() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ByteBuffer getSnapShot(Optional<Resolution> resolution) {
		// When no streaming channel matched this input, stream 1 is assumed; for input 2 the
		// client then requests resource 201.
		return client.getSnapShot(resolution, videoChannelId, firstStreamingChannelId != null
				? firstStreamingChannelId : 1);
	}

	/**
	 * Initalize the service
	 *
	 * @param streamingChannels
	 * @param ptzChannels
	 */
	private void init(StreamingChannels streamingChannels, PTZChannels ptzChannels) {
		String ip = client.getAddress().getHostAddress();
		ImmutableList.Builder<VideoDataSource> builder = ImmutableList.builder();
		Video video;
		for (StreamingChannel channel : streamingChannels.getChannels()) {
			if (channel.getVideo().isPresent()) {
				video = channel.getVideo().get();
				if (video.getVideoInputChannelId() == videoChannelId) {
					int channelId = channel.getId();
					// The key-frame and snapshot requests take the stream number within the input
					// (101 is stream 1 of input 1) and add the input themselves.
					if (firstStreamingChannelId == null) {
						firstStreamingChannelId = channelId % 100;
					}
					// Both endpoints use the full channel id (for example 102). The data source
					// itself gets only the stream number (2), and the transport preference decides
					// which endpoint is used.
					String unicast = String.format("rtsp://%s/Streaming/Channels/%d?transportmode=unicast",
							ip, channelId);
					String multicast = String.format("rtsp://%s/Streaming/Channels/%d?transportmode=multicast",
							ip, channelId);
					// Source ids take the form deviceId:channelId, which keeps them distinct
					// across the channels of one device.
					builder.add(
							HikvisionRtspVideoDataSource.newBuilder()
									.withId(String.format("%s:%d", id, channel.getId()))
									.withCredentials(client.getCredentials().orElse(null))
									.withTranportPreference(getTransportPreference())
									.withUnicastRtspEndpoint(URI.create(unicast))
									.withMulticastRtspEndpoint(URI.create(multicast))
									.withInputChannelId(videoChannelId)
									.withStreamingChannelId(channelId % 100)
									.withDeviceClient(client)
									.withEncoderConfiguration(
											VideoEncoderConfiguration.builder()
													.withFormat(toVideoFormat(video.getCodec()))
													.withResolution(
															video.getResolutionWidth(),
															video.getResolutionHeight())
													.withBitsPerSecond(toBitRate(video))
													.withFramesPerSecond(video.getMaxFramerate())
													.build()
									)
									.build()
					);
				}
			}
		}
		// Stays an empty list when no streaming channel has video for this input.
		dataSources = builder.build();
		initPTZ(ptzChannels);
	}

	/**
	 * Initalize the PTZ controller if available.
	 *
	 * @param channels
	 */
	private void initPTZ(PTZChannels channels) {
		if (channels.getChannels().isEmpty()) {
			return;
		}

		for (PTZChannel channel : channels.getChannels()) {
			// If several channels qualify, each later one replaces the controller and capabilities
			// set by the one before, so the last match wins.
			if (channel.getVideoInputId() == videoChannelId && supportsPtz(channel)) {
				HikvisionPtzController ptz = new HikvisionPtzController(getContext(), client, channel);
				// Capabilities come only from the PTZ controller; a device without PTZ keeps the
				// empty set from the constructor.
				capabilities = ImmutableSet.<Capabilities>builder().addAll(ptz.getCapabilities()).build();
				ptzController = Optional.of(ptz);
			}
		}
	}

	/**
	 * Whether or not the {@link PTZChannel} supports PTZ
	 *
	 * @param channel The channel.
	 * @return {@code true} if supported, {@code false} otherwise.
	 */
	private boolean supportsPtz(PTZChannel channel) {
		// A missing pan or tilt flag counts as unsupported.
		return channel.isEnabled()
				&& channel.getIsPanSupported().orElse(false)
				&& channel.getIsTiltSupported().orElse(false);
	}

	/**
	 * Convert to bitrate
	 *
	 * @param video
	 * @return
	 */
	private int toBitRate(Video video) {
		// Without a bitrate type the rate is reported as 0.
		Optional<VideoQualityControlType> type = video.getBitrateType();
		if (!type.isPresent()) {
			return 0;
		}
		// CBR uses the constant bitrate; any other type uses the VBR upper cap, with 0 when the
		// value is absent. The result is multiplied by 1000 for withBitsPerSecond, so 4096 becomes
		// 4096000.
		return (type.get() == VideoQualityControlType.CBR ? video.getConstantBitrate()
				.orElse(0) : video.getVbrUpperCapability().orElse(0)) * 1000;
	}

	/**
	 * Map {@link VideoCodecType} to {@link VideoFormat}
	 *
	 * @param type
	 * @return
	 */
	private VideoFormat toVideoFormat(VideoCodecType type) {
		// Any other codec throws DriverException. Because init runs from the constructor, that
		// aborts creating the device. A null type throws NullPointerException at the switch.
		switch (type) {
		case H264:
			return VideoFormat.H264;
		case MPEG4:
			return VideoFormat.MPEG4;
		case MJPEG:
			return VideoFormat.MJPEG;
		default:
			throw new DriverException(String.format("Unsupported encoding format '%s'", type));
		}
	}

}
