// Stand-in for the maker's discovery library (com.meldavik.vms.discovery.ssdp), written from its callers.
package com.meldavik.vms.discovery.ssdp;

import com.google.common.base.MoreObjects;
import com.meldavik.camera.driver.api.DiscoveredDevice;

import java.net.InetAddress;
import java.net.URI;
import java.util.Objects;

/**
 * A device that answered an SSDP search: its address and the LOCATION of its UPnP device
 * description.
 */
public class SSDPDiscoveredDeviceInfo implements DiscoveredDevice
{
   private final InetAddress ip;
   private final URI location;

   public SSDPDiscoveredDeviceInfo(InetAddress ip, URI location)
   {
      this.ip = Objects.requireNonNull(ip);
      this.location = location;
   }

   @Override
   public InetAddress getIp()
   {
      return ip;
   }

   @Override
   public DiscoveryProtocolType getDiscoveryProtocol()
   {
      return DiscoveryProtocolType.SSDP;
   }

   /**
    * @return the LOCATION header of the SSDP answer, or null if it had none
    */
   public URI getLocation()
   {
      return location;
   }

   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper(this).add("ip", ip).add("location", location).toString();
   }
}
