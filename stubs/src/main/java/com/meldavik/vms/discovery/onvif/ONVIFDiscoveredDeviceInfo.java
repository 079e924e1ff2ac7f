// Stand-in for the maker's discovery library (com.meldavik.vms.discovery.onvif), written from its callers.
package com.meldavik.vms.discovery.onvif;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.DiscoveredDevice;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.Objects;

/**
 * A device that answered a WS-Discovery probe: its address and the service addresses (XAddrs) of
 * its ProbeMatch.
 */
public class ONVIFDiscoveredDeviceInfo implements DiscoveredDevice
{
   private final InetAddress ip;
   private final ImmutableList<URI> xAddrs;

   public ONVIFDiscoveredDeviceInfo(InetAddress ip, List<URI> xAddrs)
   {
      this.ip = Objects.requireNonNull(ip);
      this.xAddrs = ImmutableList.copyOf(xAddrs);
   }

   @Override
   public InetAddress getIp()
   {
      return ip;
   }

   @Override
   public DiscoveryProtocolType getDiscoveryProtocol()
   {
      return DiscoveryProtocolType.ONVIF_WS_DISCOVERY;
   }

   /**
    * @return the XAddrs of the ProbeMatch, in the order the device gave them
    */
   public ImmutableList<URI> getXAddrs()
   {
      return xAddrs;
   }

   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper(this).add("ip", ip).add("xAddrs", xAddrs).toString();
   }
}
