// Stand-in for a UPnP device's SSDP answering (port 1900), shared by the device stand-ins.
package stubs.device.ssdp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers each M-SEARCH for all devices or root devices, sent to its address, with the LOCATION
 * of the device's UPnP description.
 */
public final class SsdpResponder implements AutoCloseable
{
   public static final int PORT = 1900;
   private static final Logger LOG = LoggerFactory.getLogger(SsdpResponder.class);

   private final DatagramSocket socket;
   private final byte[] answer;

   /**
    * @param server what the SERVER header names
    * @param usn the unique service name, without its {@code ::upnp:rootdevice}
    */
   public SsdpResponder(InetAddress address, URI location, String server, String usn) throws SocketException
   {
      // The socket is bound to the one address and never joins the SSDP multicast group, so it
      // hears only M-SEARCHes sent straight to it. A UPnP device also answers multicast searches
      // and announces itself with NOTIFY.
      socket = new DatagramSocket(new InetSocketAddress(address, PORT));
      answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location + "\r\nSERVER: " + server
            + "\r\nST: upnp:rootdevice\r\nUSN: " + usn + "::upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.UTF_8);
      Thread thread = new Thread(this::answerSearches, "ssdp-" + address.getHostAddress());
      thread.setDaemon(true);
      thread.start();
   }

   private void answerSearches()
   {
      byte[] buffer = new byte[2048];
      while (!socket.isClosed())
      {
         try
         {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (search.startsWith("M-SEARCH") && (search.contains("ssdp:all") || search.contains("upnp:rootdevice")))
            {
               socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            }
         }
         catch (SocketException e)
         {
            return;
         }
         catch (IOException e)
         {
            LOG.warn("SSDP answer failed", e);
         }
      }
   }

   @Override
   public void close()
   {
      socket.close();
   }
}
