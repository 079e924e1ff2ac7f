// Stand-in for the host (the video management system that loads the drivers): how it starts the ONVIF driver, and the job only that driver offers.
package stubs.host;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.onvif.OnvifDriverFactory;
import com.meldavik.vms.discovery.onvif.ONVIFDiscoveredDeviceInfo;
import com.meldavik.vms.soap.Soap12Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.xmlsoap.schemas.ws._2005._04.discovery.ObjectFactory;
import org.xmlsoap.schemas.ws._2005._04.discovery.ProbeMatchesType;
import org.xmlsoap.schemas.ws._2005._04.discovery.ProbeType;

import stubs.host.Host.Device;
import stubs.host.Host.Started;

/**
 * The ONVIF driver: its factory gets the environment, then is activated; its start() reads the
 * factory's configuration through ConfigUtil (the JSON file named after the factory's class in the
 * host's configuration directory), so the --config pairs go into that file.
 */
final class OnvifHost
{
   private static final int WS_DISCOVERY_PORT = 3702;
   private static final int SEARCH_TIMEOUT_MILLIS = 3000;

   private OnvifHost()
   {
   }

   static Started start(HostEnvironment env, Components components, Map<String, String> config) throws Exception
   {
      if (!config.isEmpty())
      {
         Components.writeConfiguration(OnvifDriverFactory.class.getName(), config);
      }
      OnvifDriverFactory factory = new OnvifDriverFactory();
      factory.setDriverEnvironment(env);
      components.activate(factory, "start", "stop", config);
      return new Started(factory, ImmutableMap.of("probe-wsd", OnvifHost::probeWsd));
   }

   /**
    * probe-wsd: sends a WS-Discovery Probe for a network video transmitter to the device, then
    * asks the factory about the device that answered, with the XAddrs of its ProbeMatch.
    */
   static void probeWsd(Device device, List<String> args) throws Exception
   {
      try (DatagramSocket socket = new DatagramSocket())
      {
         socket.setSoTimeout(SEARCH_TIMEOUT_MILLIS);
         ProbeType probe = new ProbeType();
         probe.getTypes().add(new QName("http://www.onvif.org/ver10/network/wsdl", "NetworkVideoTransmitter", "dn"));
         Soap12Request request = Soap12Request.createRequest(new ObjectFactory().createProbe(probe))
               .setOldWSAddressingAction("http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe")
               .setOldWSAddressingMessageId(UUID.randomUUID().toString())
               .setOldWSAddressingTo("urn:schemas-xmlsoap-org:ws:2005:04:discovery");
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         request.toStream(out);
         socket.send(new DatagramPacket(out.toByteArray(), out.size(), device.ip, WS_DISCOVERY_PORT));
         DatagramPacket answer = new DatagramPacket(new byte[65536], 65536);
         socket.receive(answer);
         ProbeMatchesType matches = request.parseResponseStream(ProbeMatchesType.class,
               new ByteArrayInputStream(answer.getData(), 0, answer.getLength()));
         List<URI> xAddrs = matches.getProbeMatch().stream().flatMap(match -> match.getXAddrs().stream()).map(URI::create)
               .collect(Collectors.toList());
         Jobs.probeDiscovered(device, new ONVIFDiscoveredDeviceInfo(answer.getAddress(), xAddrs));
      }
   }
}
