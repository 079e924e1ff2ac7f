/*
 * Holds the per-device state that a camera driver shares across its calls: the device address and
 * credentials, a concurrent property map, device information and a three-state online flag. The
 * online flag starts unknown. updateOnlineState sets it and, on each later change, posts an
 * OnlineStateChangeEvent to an EventBus that listeners join through registerForOnlineStateChange.
 * getLocalIpAddress picks the local interface address best suited to reach a given client, and
 * falls back to loopback.
 */
package com.meldavik.camera.driver.core;

import com.google.common.eventbus.EventBus;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverContext {

    private static final Logger LOG = LoggerFactory.getLogger(DriverContext.class);

    private EventBus eventBus;
    private InetAddress address;
    private DriverEnvironment driverEnv;
    private Map<String, Object> properties;
    private Optional<Credentials> credentials;
    /**
     * An empty Optional means the state is not yet known. It is written only under the monitor in
     * updateOnlineState, and it is volatile so isDeviceOnline sees the latest value without
     * locking.
     */
    private volatile Optional<Boolean> online;
    private volatile DeviceInformation deviceInfo;

    public DriverContext(InetAddress address, Optional<Credentials> creds) {
        this(address, creds, null, null, null);
    }

    public DriverContext(InetAddress address, Optional<Credentials> creds, DeviceInformation deviceInfo) {
        this(address, creds, deviceInfo, null, null);
    }

    /**
     * address and creds must be non-null, though creds may be an empty Optional. env and
     * deviceInfo may be null until the protected setters fill them.
     */
    public DriverContext(InetAddress address, Optional<Credentials> creds, DeviceInformation deviceInfo, EventReceiver receiver, DriverEnvironment env) {
        this.address = Objects.requireNonNull(address);
        this.driverEnv = env;
        this.deviceInfo = deviceInfo;
        this.credentials = Objects.requireNonNull(creds);
        this.properties = new ConcurrentHashMap<>();
        this.deviceInfo = deviceInfo;
        this.online = Optional.empty();// initially unknown
        this.eventBus = new EventBus(String.format("%s-device-state-eventbus", address.getHostAddress()));
    }

    protected void setDriverEnvironment(DriverEnvironment env) {
        this.driverEnv = Objects.requireNonNull(env);
    }

    public DriverEnvironment getDriverEnvironment() {
        return driverEnv;
    }

    public void setProperty(String key, Object value) {
        // ConcurrentHashMap rejects null keys and values, so a null here throws
        // NullPointerException. An existing key is overwritten.
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        // An absent key fails fast with NoSuchElementException, whereas tryGetProperty returns an
        // empty Optional for it.
        if (!properties.containsKey(key)) {
            throw new NoSuchElementException(String.format("Property with key %s does not exist", key));
        }
        return properties.get(key);
    }

    public Optional<Object> tryGetProperty(String key) {
        return Optional.ofNullable(properties.get(key));
    }

    @SuppressWarnings("unchecked")
    public <T> T getPropertyAs(String key) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
        // assignment, not here.
        return (T) getProperty(key);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> tryGetPropertyAs(String key) {
        return (Optional<T>)Optional.ofNullable(properties.get(key));
    }

    public InetAddress getIpAddress(){
        return address;
    }

    public String getIpAddressAsStr(){
        return address.getHostAddress();
    }

    public Optional<Credentials> getCredentials(){
        return credentials;
    }

    public boolean isDeviceOnline(){
        // Throws NoSuchElementException while the state is still unknown, that is, before the
        // first updateOnlineState call.
        return online.get();
    }

    public InetAddress getLocalIpAddress(InetAddress clientIp) {
        // Loopback is the result if the interface lookup or the selection throws. The exception is
        // logged without its stack trace and is not rethrown.
        InetAddress ip = Inet4Address.getLoopbackAddress();
        try {
            Set<InterfaceAddress> ifaceAddrs = NetworkUtil.getInterfaceAddresses();
            ip = NetworkUtil.pickBestLocalAddressToCommunicateWith(
                clientIp,
                ifaceAddrs
            );
        } catch (Exception e) {
            LOG.error("Unable to retrieve listening address, defaulting to 127.0.0.1");
        }
        return ip;
    }

    public DeviceInformation getDeviceInfo(){
        return deviceInfo;
    }

    /**
     * Registers an {@link OnlineStateChangeEvent} listener.
     * Events are published on the thread that calls
     * {@code this.updateOnlineState(boolean)}, and only when the
     * online state actually changes, i.e. you will never get an
     * event saying online to online.
     *
     * @param listener the listener
     */
    public void registerForOnlineStateChange(Object listener) {
        this.eventBus.register(
            Objects.requireNonNull(listener, "Can't register null listener")
        );
    }

    /**
     * @see #registerForOnlineStateChange(Object)
     */
    public void unregisterForOnlineStateChange(Object listener) {
        this.eventBus.unregister(
            Objects.requireNonNull(listener, "Can't un-register null listener")
        );
    }

    protected void setDeviceInfo(DeviceInformation info){
        this.deviceInfo = Objects.requireNonNull(info);
    }

    /**
     * The first call only records the state and posts no event. After that, an event carrying the
     * old and new values is posted only on a change. For example, unknown→true is silent,
     * true→true is silent, and true→false posts (true, false). Listeners run on this thread while
     * the monitor is held.
     */
    protected synchronized void updateOnlineState(boolean online) {
        if(!this.online.isPresent()) {
            this.online = Optional.of(online);
        } else if (this.online.get() != online) {
            OnlineStateChangeEvent event = new OnlineStateChangeEvent(this.online.get(), online);
            this.online = Optional.of(online);
            this.eventBus.post(event);
        }
    }
}
