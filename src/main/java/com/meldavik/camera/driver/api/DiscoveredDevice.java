package com.meldavik.camera.driver.api;

import java.net.InetAddress;

public interface DiscoveredDevice
{

   /**
    * Enumeration for the different method of discovery that may be used.
    * 
    */
   public enum DiscoveryProtocolType
   {
      /**
       * Tells drivers which discovery method found the device, alongside its IP address.
       */
      SSDP, ONVIF_WS_DISCOVERY
   }

   /**
    * Returns the ip address found during device discovery
    * 
    * @return IP address
    */
   InetAddress getIp();

   /**
    * @return the discovery type
    */
   DiscoveryProtocolType getDiscoveryProtocol();

}
