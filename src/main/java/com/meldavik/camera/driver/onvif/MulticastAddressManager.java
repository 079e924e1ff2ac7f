/*
 * Hands out IPv4 multicast address and port pairs: one fixed group address chosen at construction,
 * and ports counting up from a seed. getNextAvailableConfiguration packages that address and the
 * next port into an ONVIF MulticastConfiguration with the caller's TTL. The usedPorts list is the
 * only changing state, and its last entry decides the next port.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.onvif.ver10.schema.IPAddress;
import org.onvif.ver10.schema.IPType;
import org.onvif.ver10.schema.MulticastConfiguration;

/**
 * Implements a component capable of managing the multicast, handing out new
 * free multicast IP-address/Port combinations
 */
public class MulticastAddressManager {
  /**
   * Ports in the order they were handed out or registered; only the last element is read when the
   * next port is chosen.
   */
  private List<Integer> usedPorts;
  private String address;
  private int seedPort;

  public MulticastAddressManager(final String host, final int seedPort) throws UnknownHostException {
    this(InetAddress.getByName(host), seedPort);
  }

  public MulticastAddressManager(final InetAddress address, final int seedPort) {
    // Rejects ports below 1024 or above 65535, and any address that is not IPv4, with
    // IllegalArgumentException.
    Preconditions.checkArgument((seedPort >= 1024) && (seedPort <= 65535), "Port out of range [1024-65535]");
    Preconditions.checkArgument(address instanceof Inet4Address, "Only IPv4 address are supported");
    this.seedPort = seedPort;
    // A multicast address is used as given; any other IPv4 address is mapped into the 239.x.x.x
    // range.
    if (address.isMulticastAddress()) {
      this.address = address.getHostAddress();
    }
    else {
      this.address = toMulticastAddr(address);
    }
    this.usedPorts = new ArrayList<>();
  }

  public MulticastConfiguration getNextAvailableConfiguration(final int ttl) {
    final IPAddress addr = new IPAddress();
    addr.setType( IPType.I_PV_4 );
    addr.setIPv4Address(getIpAddress());

    final MulticastConfiguration config = new MulticastConfiguration();
    config.setAddress(addr);
    config.setPort( getNextAvailablePort() );
    config.setTTL(ttl);
    // AutoStart is off, so the configuration does not ask the device to start multicasting by
    // itself.
    config.setAutoStart(false);
    return config;
  }

  String getIpAddress() {
    return address;
  }

  /**
   * Returns seedPort first, then one more than the last recorded port. With seed 5000, calls give
   * 5000, 5001 and 5002; after addUsedPort(6000), the next call gives 6001.
   */
  int getNextAvailablePort() {
    if( usedPorts.isEmpty() ) {
      usedPorts.add( seedPort );
      return seedPort;
    }
    else {
      int currentPort = usedPorts.get( usedPorts.size() - 1 );
      currentPort += 1;
      usedPorts.add(currentPort);
      return currentPort;
    }
  }

  void addUsedPort(final int port) {
    usedPorts.add(port);
  }

  private String toMulticastAddr(final InetAddress address) {
    final List<Integer> octets = new ArrayList<>(4);
    octets.add(0, 239);

    final byte[] addr = address.getAddress();
    for (int i=1; i < addr.length; ++i) {
      octets.add(i, addr[i] & 0xFF);
    }

    return Joiner.on(".").skipNulls().join(octets);
  }
}
