/*
 * Drives an Axis network device: on initialize it builds an AxisClient and EventingClient, derives
 * a stable device id and creates one AxisCameraDevice per video source. initialize must run before
 * refresh or event subscription, because those calls use the two clients and the camera list it
 * sets. Event subscription reads the device's event instances as DOM elements, turns motion
 * windows and digital input ports into subscription requests, and keeps the returned references so
 * refreshes skip sources already subscribed and shutdown can undo them. Audio inputs, alarm inputs
 * and relay outputs are reported empty.
 */
package com.meldavik.camera.driver.axis;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.EventSubscriptionException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.driver.axis.event.api.AxisEventSubscriptionManager;
import com.meldavik.camera.driver.axis.event.api.EventSource;
import com.meldavik.camera.driver.axis.event.api.EventingClient;
import com.meldavik.camera.driver.axis.event.api.SubscriptionException;
import com.meldavik.camera.driver.axis.event.api.SubscriptionReference;
import com.meldavik.camera.driver.axis.event.api.SubscriptionRequest;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfRootDevice;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AxisDeviceDriver extends BaseDeviceDriver {
	public static final UUID ID                = UUID.fromString("e8b53303-e050-40ca-ab44-217b9ab64dba");
	public static final int VERSION            = 2;
	public static final String FRIENDLY_NAME   = "Axis";
	private static final String UNKNOWN_INFO   = "Unknown";

	private static final Logger LOG            = LoggerFactory.getLogger(AxisDeviceDriver.class);

	private static final String SOURCE_INSTANCE_ELM = "SourceInstance";
	private static final String AXIS_EVENT_NS       = "http://www.axis.com/vapix/ws/event1";
	private static final String DRIVER_TEMPLATE_DATA_KEY = "%s-ID";

	/**
	 * Created in initialize; null until then, so every method that reads the device depends on
	 * initialize having run.
	 */
	private AxisClient axisClient;
	private EventingClient eventingClient;
	/**
	 * Filled in initialize with one camera per video channel, numbered from 1.
	 */
	private ImmutableList<CameraDevice> cameras = ImmutableList.of();

	/**
	 * Present only between a public subscribe and the next unsubscribe; doRefresh resubscribes
	 * only while it is present.
	 */
	private Optional<EventReceiver> eventReceiver;
	/**
	 * References returned by the subscription manager, checked to avoid subscribing the same
	 * source twice and released on unsubscribe.
	 */
	private List<SubscriptionReference> eventSubscriptions = new ArrayList<>();
	private AxisEventSubscriptionManager subscriptionManager;
	private Client jaxRsClient;

	public AxisDeviceDriver(InetAddress addr, Optional<Credentials> creds, AxisEventSubscriptionManager subscriptionMgr, Client jaxRsClient)
			throws DeviceNotSupportedException {
		super(addr, creds);
		this.subscriptionManager = subscriptionMgr;
		this.eventReceiver = Optional.empty();
		this.jaxRsClient = jaxRsClient;
	}

	/**
	 * Seeds preliminary device information from the UPnP description, with model and serial
	 * falling back to "Unknown" and all other fields set to "Unknown" until initialize reads the
	 * device.
	 */
	public AxisDeviceDriver(final DiscoveredDevice discoveredDevice, final DdfRootDevice ddf, final Optional<Credentials> creds, AxisEventSubscriptionManager subscriptionMgr, Client jaxRsClient)
			throws DeviceNotSupportedException {
		super(discoveredDevice.getIp(), creds, DeviceInformation.builder().withDeviceType(DeviceTypeEnum.UNKNOWN)
		                                                        .withFirmwareVersion(UNKNOWN_INFO).withId(UNKNOWN_INFO)
		                                                        .withMacAddress(UNKNOWN_INFO).withModelNumber(ddf.getDevice().getModelNumber().orElse(UNKNOWN_INFO))
		                                                        .withSerialNumber(ddf.getDevice().getSerialNumber().orElse(UNKNOWN_INFO))
		                                                        .withVendor(FRIENDLY_NAME).build());
		this.subscriptionManager = subscriptionMgr;
		this.eventReceiver = Optional.empty();
		this.jaxRsClient = jaxRsClient;
	}

	@Override
	public UUID getDriverId() {
		return ID;
	}

	@Override
	public int getDriverVersion() {
		return VERSION;
	}

	/**
	 * Every call computes the id through getDeviceIdentifier, which reads or writes the driver
	 * environment's stored data.
	 */
	private DeviceInformation getDeviceInfoImpl() {
		return DeviceInformation.builder().withId(getDeviceIdentifier()).withDeviceType(axisClient.getDeviceType())
		                        .withFirmwareVersion(axisClient.getFirmwareVersion())
		                        .withMacAddress(axisClient.getMACAddress().orElse(UNKNOWN_INFO))
		                        .withModelNumber(axisClient.getModel())
		                        .withSerialNumber(axisClient.getSerialNumber()).withVendor(FRIENDLY_NAME).build();
	}

	@Override
	public ImmutableList<? extends CameraDevice> getCameraDevices() {
		return cameras;
	}

	@Override
	public ImmutableList<AudioInputDevice> getAudioInputDevices() {
		return ImmutableList.of();
	}

	@Override
	public void subscribeForEvents(EventReceiver receiver) throws EventSubscriptionException {
		if (eventingClient.supportsHTTPEventNotifications()) {
			eventReceiver = Optional.ofNullable(receiver);
			// The first camera's id becomes the source id of motion subscriptions.
			subscribeForEvents(getDeviceInformation().getId(), cameras.get(0).getId());
		} else {
			throw new EventSubscriptionException("Unable to receive events, device '%s' does not support HTTP notifications", getContext().getIpAddressAsStr());
		}
	}

	@Override
	public void unsubscribeFromEvents() {
		if (isSubscriptionManagerPresent()) {
			// A failed unsubscribe is logged and the loop moves on. The references and the
			// receiver are dropped, so a later subscribe creates the subscriptions anew.
			eventSubscriptions.stream().forEach(ref -> {
				try {
					subscriptionManager.unsubscribe(ref);
				} catch (SubscriptionException e) {
					LOG.error("Failed to unregister event subscription '{}', reason: {}", ref.getSubscriptionId(), e.getMessage());
				}
			});
			eventSubscriptions.clear();
			eventReceiver = Optional.empty();
		}
	}

	@Override
	protected DeviceInformation initialize() throws DeviceNotSupportedException {
		// Each client is rebuilt from the current context; the camera count is read from the
		// device on each loop check.
		axisClient = new AxisClient(getContext().getIpAddress(), getContext().getCredentials(), jaxRsClient);
		eventingClient = new EventingClient(getContext(), jaxRsClient);
		ImmutableList.Builder<CameraDevice> builder = ImmutableList.builder();
		DeviceInformation info = getDeviceInfoImpl();
		for (int channel = 1; channel <= axisClient.getNumberOfVideoSources(); channel++) {
			builder.add(new AxisCameraDevice(getContext(), info, axisClient, channel));
		}
		cameras = builder.build();
		return info;
	}

	@Override
	protected DeviceInformation doRefresh() throws DriverException {
		// Order matters: device data is reloaded before building info, then subscriptions are
		// extended, then each camera is refreshed.
		axisClient.refreshDeviceInfo();
		DeviceInformation info = getDeviceInfoImpl();

		if (eventReceiver.isPresent()) {
			subscribeForEvents(info.getId(), cameras.get(0).getId());
		}

		Suppressor.start().doSuppressedForEach(cameras, camera -> ((AxisCameraDevice)camera).refresh()).finish();

		return info;
	}

	@Override
	protected void shutdown() {
		// Releases device event subscriptions before the driver goes away; it does nothing if no
		// subscription manager was given.
		unsubscribeFromEvents();
	}

	/**
	 * Returns a stored id if one exists for this serial number, so the id stays the same across
	 * restarts even if the MAC becomes readable later. Otherwise it makes a name-based UUID from
	 * the MAC's bytes, or from the serial's bytes if no MAC is known, and stores it. Example:
	 * serial "ABC123" gives the key "ABC123-ID"; the same MAC string always yields the same UUID.
	 */
	private String getDeviceIdentifier() {
		Optional<String> mac = axisClient.getMACAddress();
		String serialNumber = axisClient.getSerialNumber();

		String key = String.format(DRIVER_TEMPLATE_DATA_KEY, serialNumber);

		DriverEnvironment env = getContext().getDriverEnvironment();
		Optional<String> deviceId = env.getData(key);
		if (deviceId.isPresent()) {
			return deviceId.get();
		}

		byte[] idBase = mac.isPresent() ? mac.get().getBytes() : serialNumber.getBytes();
		String id = UUID.nameUUIDFromBytes(idBase).toString();

		env.saveData(key, id);
		return id;
	}

	/**
	 * Only two paths are followed: VideoAnalytics to MotionDetection gives motion windows, and
	 * Device to IO to Port gives digital inputs. All requests go to the manager in a single
	 * subscribe call.
	 */
	private void subscribeForEvents(String deviceId, String sourceId) {
		if (!isSubscriptionManagerPresent()) {
			LOG.warn("Subscription Manager is not present, skipping event subscriptions.");
			return;
		}

		ImmutableList.Builder<SubscriptionRequest> builder = ImmutableList.builder();
		List<Element> eventInstances = eventingClient.getEventInstances();

		for (Element element : eventInstances) {
			if (element.getLocalName().equals("VideoAnalytics")) {
				Optional<Element> match = searchForElementByLocalName(element.getChildNodes(), "MotionDetection");
				if (match.isPresent()) {
					addMotionSubscriptionRequest(match.get(), deviceId, sourceId, builder);
				}
			} else if (element.getLocalName().equals("Device")) {
				Optional<Element> match = searchForElementByLocalName(element.getChildNodes(), "IO");
				if (match.isPresent()) {
					match = searchForElementByLocalName(match.get().getChildNodes(), "Port");
					if (match.isPresent()) {
						addDigitalInputSubscriptionRequest(match.get(), deviceId, builder);
					}
				}
			}
		}

		eventSubscriptions.addAll(subscriptionManager.subscribe(builder.build(), eventingClient));
	}

	/**
	 * Checks only the direct children and returns the first whose local name matches.
	 */
	private Optional<Element> searchForElementByLocalName(NodeList nl, String localName) {
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getLocalName().equals(localName)) {
				return Optional.of((Element) node);
			}
		}
		return Optional.empty();
	}

	/**
	 * The first SourceInstance below the port element must have a first child whose Name attribute
	 * is "port". Each Value text is parsed as an input index. A parse or cast failure is logged
	 * and drops just this request, so motion requests built in the same pass still go out.
	 */
	private void addDigitalInputSubscriptionRequest(Element element, String deviceId, ImmutableList.Builder<SubscriptionRequest> builder) {
		try {
			Element child = (Element) element.getFirstChild();
			if (child ==  null) {
				return;
			}

			child = (Element) element.getElementsByTagNameNS(AXIS_EVENT_NS, SOURCE_INSTANCE_ELM).item(0);
			if (child ==  null) {
				return;
			}

			child = (Element) child.getFirstChild();
			// Source and device ids are both the device id, since inputs belong to the device
			// rather than to a camera.
			if (child != null && child.getAttribute("Name").equals("port")) {
				DigitalInputSubscriptionRequest.Builder reqBuilder = DigitalInputSubscriptionRequest.builder()
				                                                                                    .withSourceId(deviceId).withDeviceId(deviceId)
				                                                                                    .withEventReceiver(eventReceiver.get());

				NodeList nl = child.getElementsByTagNameNS(AXIS_EVENT_NS, "Value");
				for (int i = 0; i < nl.getLength(); i++) {
					Element value = (Element) nl.item(i);

					int indexValue = Integer.parseInt(value.getTextContent());

					// Negative indexes and inputs already in eventSubscriptions are skipped.
					// Example: values "0" and "1", with input 0 already subscribed, add only
					// EventSource(1, its NiceName).
					if (indexValue >= 0 && !containsSubscriptionForAlarm(indexValue)) {
						String inputName = value.getAttributeNS(AXIS_EVENT_NS, "NiceName");

						reqBuilder.add(new EventSource(indexValue, inputName));
					}
				}

				builder.add(reqBuilder.build());
			}
		} catch (Exception e) {
			LOG.error("Unable to subscribe for Alarm events, reason: {}", e.getMessage());
		}
	}

	/**
	 * The same walk as for digital inputs, but the SourceInstance child must be named "window" and
	 * every parsed window id is accepted, including negative ones. Failures are logged and drop
	 * only the motion request.
	 */
	private void addMotionSubscriptionRequest(Element element, String deviceId, String sourceId, ImmutableList.Builder<SubscriptionRequest> builder) {
		try {
			Element child = (Element) element.getFirstChild();
			if (child ==  null) {
				return;
			}

			child = (Element) child.getElementsByTagNameNS(AXIS_EVENT_NS, SOURCE_INSTANCE_ELM).item(0);
			if (child == null) {
				return;
			}

			child = (Element) child.getFirstChild();
			if (child !=  null && child.getAttribute("Name").equals("window")) {
				MotionSubscriptionRequest.Builder reqBuilder = MotionSubscriptionRequest.builder()
																.withDeviceId(deviceId)
																.withSourceId(sourceId)
																.withEventReceiver(eventReceiver.get());

				NodeList nl = child.getElementsByTagNameNS(AXIS_EVENT_NS, "Value");
				for (int i = 0; i < nl.getLength(); i++) {
					Element value = (Element) nl.item(i);

					String windowName = value.getAttributeNS(AXIS_EVENT_NS, "NiceName");
					// getAttributeNS returns an empty string for a missing attribute, so a window
					// without NiceName falls back to its UserString.
					if (windowName.isEmpty()) {
						windowName = value.getAttributeNS(AXIS_EVENT_NS, "UserString");
					}

					int windowId = Integer.parseInt(value.getTextContent());

					if (!containsSubscriptionForWindow(windowId)) {
						reqBuilder.add(new EventSource(windowId, windowName));
					}
				}

				builder.add(reqBuilder.build());
			}
		} catch (Exception e) {
			LOG.error("Unable to subscribe for motion events, reason: {}", e.getMessage());
		}
	}

	/**
	 * A linear scan that matches both event type and source id. An alarm and a motion window may
	 * share a number without being treated as duplicates.
	 */
	private boolean containsSubscriptionForAlarm(int alarmId) {
		for (SubscriptionReference ref : eventSubscriptions) {
			if (ref.getSubscriptionType() == DriverEventType.ALARM &&
			    ref.getEventSourceId() == alarmId) {
				return true;
			}
		}

		return false;
	}

	private boolean containsSubscriptionForWindow(int windowId) {
		for (SubscriptionReference ref : eventSubscriptions) {
			if (ref.getSubscriptionType() == DriverEventType.MOTION &&
			    ref.getEventSourceId() == windowId) {
				return true;
			}
		}

		return false;
	}

	private boolean isSubscriptionManagerPresent() {
		return this.subscriptionManager != null;
	}

	@Override
	public ImmutableList<AlarmInput> getAlarmInputs() {
		return ImmutableList.of();
	}

	@Override
	public ImmutableList<RelayOutput> getRelayOutputs() {
		return ImmutableList.of();
	}

	/**
	 * Relays are never supported; every call throws whatever relayId is given.
	 */
	@Override
	public void setRelayOutputState(String relayId, IOState state) throws NoSuchRelayException {
		throw new UnsupportedOperationException();
	}
}
