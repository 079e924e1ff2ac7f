package com.meldavik.camera.driver.hikvision;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.hikvision.ptz.AbsolutePTZData;
import com.meldavik.camera.driver.hikvision.ptz.ContinuousPTZData;
import com.meldavik.camera.driver.hikvision.ptz.PTZChannelCapability;
import com.meldavik.camera.driver.hikvision.ptz.PTZChannels;
import com.meldavik.camera.driver.hikvision.ptz.PTZControlCapabilities;
import com.meldavik.camera.driver.hikvision.ptz.PTZPatterns;
import com.meldavik.camera.driver.hikvision.ptz.PTZPresets;
import com.meldavik.camera.driver.hikvision.ptz.PTZStatus;
import com.meldavik.camera.driver.hikvision.streaming.StreamingChannel;
import com.meldavik.camera.driver.hikvision.streaming.StreamingChannels;
import com.meldavik.camera.driver.hikvision.streaming.VideoInputChannels;
import com.meldavik.camera.driver.util.SnapshotUtil;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;

import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for communicating with hikvision cameras and other devices which use their
 * http api.
 */
public class HikvisionClient {

	private static final Logger LOG = LoggerFactory.getLogger(HikvisionClient.class);

	/**
	 * JAX-RS client shared by every request in this class and by snapshot retrieval.
	 */
	private Client client;

	private InetAddress address;

	/**
	 * Empty when no authentication is needed. Every request passes it to
	 * HttpClientUtil.addAuthentication.
	 */
	private Optional<Credentials> creds;

	/**
	 * Constructor.
	 *
	 * @param address
	 * @param creds
	 * @param client
	 */
	public HikvisionClient(
			InetAddress address,
			Optional<Credentials> creds,
			Client client) {
		// Address and credentials must be non-null. Pass Optional.empty() for a device without
		// credentials.
		this.address = Objects.requireNonNull(address);
		this.creds = Objects.requireNonNull(creds);
		this.client = client;
	}

	/**
	 * @return the client
	 */
	public Client getClient() {
		return client;
	}

	/**
	 * @return the address
	 */
	public InetAddress getAddress() {
		return address;
	}

	/**
	 * @return the creds
	 */
	public Optional<Credentials> getCredentials() {
		return creds;
	}

	/**
	 * Return the device info object.
	 *
	 * @return The info.
	 */
	public DeviceInfo getDeviceInfo() {
		// Every GET here follows the same steps: build the URL from the host address, ask for XML,
		// add credentials, then let the JAX-RS client unmarshal the body. Errors from the request
		// or the response reach the caller.
		Invocation.Builder invocationBuilder = client.target(
				String.format("http://%s//ISAPI/System/deviceInfo", address.getHostAddress()))
						.request(MediaType.APPLICATION_XML);
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		return invocationBuilder.get(DeviceInfo.class);
	}

	/**
	 * Return all video input channels.
	 *
	 * @return The input channels.
	 */
	public VideoInputChannels getVideoInputChannels() {
		Invocation.Builder invocationBuilder = client.target(String.format("http://%s/ISAPI/System/Video/inputs/channels",
						address.getHostAddress()))
						.request(MediaType.APPLICATION_XML);
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		return invocationBuilder.get(VideoInputChannels.class);
	}

	/**
	 * Return all streaming channels.
	 *
	 * @return The channels.
	 */
	public StreamingChannels getStreamingChannels() {
		Invocation.Builder invocationBuilder = client.target(
						String.format("http://%s/ISAPI/Streaming/Channels", address.getHostAddress()))
						.request(MediaType.APPLICATION_XML);
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		return invocationBuilder.get(StreamingChannels.class);
	}

	/**
	 * Return the {@link StreamingChannel} object.
	 *
	 * @param inputChannelId
	 * @param streamingChannelId
	 * @return
	 */
	public StreamingChannel getStreamingChannel(int inputChannelId, int streamingChannelId) {
		// The device addresses streaming channels by a combined resource id, e.g. input 2 with
		// streaming channel 1 becomes 201.
		int id = toStreamingResoruceId(inputChannelId, streamingChannelId);
		Invocation.Builder invocationBuilder = client.target(
						String.format("http://%s/ISAPI/Streaming/Channels/%d", address.getHostAddress(), id))
						.request(MediaType.APPLICATION_XML);
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		return invocationBuilder.get(StreamingChannel.class);
	}

	/**
	 * Request a key frame on the specified streaming channel and input video channel.
	 *
	 * @param inputChannelId
	 * @param streamingChannelId
	 */
	public void requestKeyFrame(int inputChannelId, int streamingChannelId) {
		String addr = address.getHostAddress();
		int id = toStreamingResoruceId(inputChannelId, streamingChannelId);
		Invocation.Builder invocationBuilder = client.target(
						String.format("http://%s/ISAPI/Streaming/channels/%d/requestKeyFrame", addr, id))
								.request(MediaType.APPLICATION_XML);
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		// Commands are sent as a PUT with an empty XML body, and the response is passed to
		// ResponseUtil.checkResponse.
		ResponseUtil.checkResponse(invocationBuilder.put(Entity.xml("")), true);
	}

	/**
	 * Return the number of channels.
	 *
	 * @return The number of channels.
	 */
	public int getNumberOfPTZChannels() {
		// Any failure is logged at debug and reported as 0 channels instead of being thrown.
		try {
			Invocation.Builder invocationBuilder = client.target(
							String.format("http://%s/ISAPI/PTZCtrl/capabilities",
									address.getHostAddress()))
					.request(MediaType.APPLICATION_XML);
			HttpClientUtil.addAuthentication(invocationBuilder, creds);
			// A response without a channel count also gives 0.
			return invocationBuilder.get(
					PTZControlCapabilities.class).getNumberOfChannels().orElse(0);
		} catch (Exception e) {
			DriverException ex = ResponseUtil.toProperException(e);
			LOG.debug("Unable to retrieve PTZ capabilities", ex);
		}

		return 0;
	}

	/**
	 * Return the PTZ Channels object.
	 *
	 * @return The channels.
	 */
	public PTZChannels getPTZChannels() {
		// Failures are logged at debug and replaced by a new PTZChannels object, so callers see no
		// error.
		try {
			Invocation.Builder invocationBuilder = client.target(
							String.format("http://%s/ISAPI/PTZCtrl/channels", address.getHostAddress()))
					.request(MediaType.APPLICATION_XML);
			HttpClientUtil.addAuthentication(invocationBuilder, creds);
			return invocationBuilder.get(PTZChannels.class);
		} catch (Exception e) {
			DriverException ex = ResponseUtil.toProperException(e);
			LOG.debug("Unabled to retrieve PTZ channels", ex);
			return new PTZChannels();
		}
	}

	/**
	 * Return the PTZChannelCapability object for the specified channel Id.
	 *
	 * @param channelId
	 * @return The capability.
	 */
	public PTZChannelCapability getPTZChannelCapabilities(int channelId) {
		// Ids below 1 throw IllegalArgumentException before any request is sent.
		Preconditions.checkArgument(channelId >= 1, "PTZ channel id must be >= 1");
		String ip = address.getHostAddress();
		Invocation.Builder invocationBuilder = client.target(
				String.format("http://%s/ISAPI/PTZCtrl/channels/%d/capabilities", ip, channelId))
				.request(MediaType.APPLICATION_XML);
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		return invocationBuilder.get(PTZChannelCapability.class);
	}

	/**
	 * Perform a continuous PTZ action.
	 *
	 * @param data The data.
	 * @param channelId The PTZ channel Id.
	 */
	public void continuousPTZ(ContinuousPTZData data, int channelId) {
		String addr = address.getHostAddress();
		// No response type is requested here. The body is the XML form of the data object.
		Invocation.Builder invocationBuilder = client.target(
				String.format("http://%s/ISAPI/PTZCtrl/channels/%d/continuous", addr, channelId))
				.request();
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		ResponseUtil.checkResponse(invocationBuilder.put(Entity.xml(data)), true);
	}

	/**
	 * Perform an absolute pan, tilt, and zoom on the specified PTZ channel.
	 *
	 * @param data The data.
	 * @param channelId The PTZ channel Id.
	 */
	public void absolutePTZ(AbsolutePTZData data, int channelId) {
		String addr = address.getHostAddress();
		Invocation.Builder invocationBuilder = client.target(
				String.format("http://%s/ISAPI/PTZCtrl/channels/%d/absolute", addr, channelId))
				.request();
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		// A null data object throws NullPointerException before anything is sent.
		ResponseUtil.checkResponse(invocationBuilder.put(Entity.xml(Objects.requireNonNull(data))), true);
	}

	/**
	 * Return the current PTZ physical position of the camera on the specified PTZ channel
	 * @param channelId
	 * @return
	 */
	public PTZStatus getPTZStatus(int channelId) {
		String addr = address.getHostAddress();
		Invocation.Builder invocationBuilder = client.target(
				String.format("http://%s/ISAPI/PTZCtrl/channels/%d/status", addr, channelId))
				.request(MediaType.APPLICATION_XML);
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		return invocationBuilder.get(PTZStatus.class);
	}

	/**
	 * Return all presets configured on the specified PTZ channel
	 * @param channelId
	 * @return
	 */
	public PTZPresets getPTZPresets(int channelId) {
		String addr = address.getHostAddress();
		Invocation.Builder invocationBuilder = client.target(
				String.format("http://%s/ISAPI/PTZCtrl/channels/%d/presets", addr, channelId))
				.request(MediaType.APPLICATION_XML);
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		return invocationBuilder.get(PTZPresets.class);
	}

	/**
	 * Return the Patterns of a PTZ channel.
	 *
	 * @param channelId The PTZ channel Id.
	 * @return The patterns.
	 */
	public PTZPatterns getPTZPatterns(int channelId) {
		Invocation.Builder invocationBuilder = client.target(
						String.format("http://%s/ISAPI/PTZCtrl/channels/%d/patterns",
								address.getHostAddress(), channelId))
				.request(MediaType.APPLICATION_XML);
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		return invocationBuilder.get(PTZPatterns.class);
	}

	/**
	 * Trigger the preset on the specified PTZ channel.
	 *
	 * @param channelId
	 * @param presetName
	 */
	public void triggerPreset(int channelId, String presetName) {
		// The preset name goes into the path as given, without encoding. A null name throws
		// NullPointerException before the request is built.
		Invocation.Builder invocationBuilder = client.target(
						String.format("http://%s/ISAPI/PTZCtrl/channels/%d/presets/%s/goto",
								address.getHostAddress(), channelId, Objects.requireNonNull(presetName)))
				.request();
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		ResponseUtil.checkResponse(invocationBuilder.put(Entity.xml("")), true);
	}

	/**
	 * Go to the user-defined home position.
	 *
	 * @param channelId
	 */
	public void gotoHome(int channelId) {
		Invocation.Builder invocationBuilder = client.target(
						String.format("http://%s/ISAPI/PTZctrl/channels/%d/homeposition/goto",
								address.getHostAddress(), channelId))
				.request();
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		ResponseUtil.checkResponse(invocationBuilder.put(Entity.xml("")), true);
	}

	/**
	 * Start patterns.
	 *
	 * @param channelId
	 * @param patternId
	 */
	public void triggerPattern(int channelId, String patternId) {
		// The pattern id goes into the path as given, without encoding.
		Invocation.Builder invocationBuilder = client.target(
				String.format("http://%s/ISAPI/PTZCtrl/channels/%d/patterns/%s/start",
						address.getHostAddress(), channelId, patternId))
				.request();
		HttpClientUtil.addAuthentication(invocationBuilder, creds);
		ResponseUtil.checkResponse(invocationBuilder.put(Entity.xml("")), true);
	}

	/**
	 * Return the resource Id used in REST api's for streaming ids. For example if you need the streaming id for
	 * input channel 1, and streaming channel id 2. The return value would be 102. So {@code
	 * toStreamingResoruceId(1,2)}.
	 *
	 * @param inputChannelId
	 * @param streamingChannelId
	 * @return
	 */
	private int toStreamingResoruceId(int inputChannelId, int streamingChannelId) {
		// Streaming ids must stay below 100, or they collide with the next input, e.g. (1, 101)
		// and (2, 1) both give 201. Example: (3, 2) gives 302.
		return streamingChannelId + (inputChannelId * 100);
	}
 
	/**
	 * Return a snapshot.
	 * http://127.0.0.1/ISAPI/Streaming/channels/101/picture?name=001&videoResolutionWidthParamValue=704&videoResolutionHeightParamValue=576&snapShotImageType=JPEG
	 *
	 * @param resolution
	 * @param inputChannelId
	 * @param streamingChannelId
	 * @return
	 */
	public ByteBuffer getSnapShot(Optional<Resolution> resolution, int inputChannelId, int streamingChannelId) {
		int id = toStreamingResoruceId(inputChannelId, streamingChannelId);
		String targetUriPath = String.format("ISAPI/Streaming/channels/%d/picture", id);
		// The snapshot is requested as JPEG at the resolution asked for, else at 640x480.
		int videoResolutionWidthParamValue = resolution.map(Resolution::getWidth).orElse(640);
		int videoResolutionHeightParamValue = resolution.map(Resolution::getHeight).orElse(480);
		// For input 1 and streaming channel 1 the path names resource 101. Scheme and host come
		// from the builder.
		URI snapshotUri = UriBuilder.fromPath(targetUriPath)
				.host(address.getHostAddress())
				.scheme("http").queryParam("videoResolutionWidthParamValue", videoResolutionWidthParamValue)
				.queryParam("videoResolutionHeightParamValue", videoResolutionHeightParamValue)
				.queryParam("snapShotImageType", "JPEG").build();
		// Fetching and error handling are left to SnapshotUtil, which gets the same credentials
		// and JAX-RS client.
		return SnapshotUtil.getSnapshot(snapshotUri, creds, client);
	}
}
