// Stand-in for the host (the video management system that loads the drivers): how it starts the Axis driver, and the job only that driver offers.
package stubs.host;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.axis.AxisDriverFactory;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import stubs.host.Host.Device;
import stubs.host.Host.Started;

/**
 * The Axis driver: its factory gets the environment (which serves its event handler), then is
 * activated.
 */
final class AxisHost
{
   private static final int SSDP_PORT = 1900;
   private static final int SEARCH_TIMEOUT_MILLIS = 3000;

   private AxisHost()
   {
   }

   static Started start(HostEnvironment env, Components components, Map<String, String> config) throws Exception
   {
      AxisDriverFactory factory = new AxisDriverFactory();
      factory.setDriverEnvironment(env);
      components.activate(factory, "activate", "deactivate", config);
      return new Started(factory, ImmutableMap.of("probe-upnp", AxisHost::probeUpnp));
   }

   /**
    * probe-upnp: sends an SSDP search to the device, then asks the factory about the device that
    * answered and, if it supports it, prints the driver's device information.
    */
   static void probeUpnp(Device device, List<String> args) throws Exception
   {
      SSDPDiscoveredDeviceInfo discovered = search(device);
      System.out.println("discovered " + discovered);
      boolean supported = device.factory.supportsDevice(discovered, device.credentials);
      System.out.println("supportsDevice: " + supported);
      if (supported)
      {
         DeviceDriver driver = device.factory.getDeviceDriver(discovered, device.credentials);
         try
         {
            driver.init();
            DeviceInformation info = driver.getDeviceInformation();
            System.out.printf("device %s: %s %s, serial %s, firmware %s, %d camera(s)%n", info.getId(), info.getVendor(),
                  info.getModelNumber(), info.getSerialNumber(), info.getFirmwareVersion(), driver.getCameraDevices().size());
         }
         finally
         {
            driver.close();
         }
      }
   }

   /**
    * A unicast M-SEARCH to the device's SSDP port; the answer's LOCATION is the description.
    */
   private static SSDPDiscoveredDeviceInfo search(Device device) throws Exception
   {
      try (DatagramSocket socket = new DatagramSocket())
      {
         socket.setSoTimeout(SEARCH_TIMEOUT_MILLIS);
         byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
               + "ST: upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.UTF_8);
         socket.send(new DatagramPacket(search, search.length, new InetSocketAddress(device.ip, SSDP_PORT)));
         DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
         socket.receive(answer);
         for (String line : new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).split("\r\n"))
         {
            if (line.toUpperCase().startsWith("LOCATION:"))
            {
               return new SSDPDiscoveredDeviceInfo(answer.getAddress(), URI.create(line.substring(9).trim()));
            }
         }
         return new SSDPDiscoveredDeviceInfo(answer.getAddress(), null);
      }
   }
}
