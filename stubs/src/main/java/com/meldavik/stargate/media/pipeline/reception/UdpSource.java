// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline.reception), written from its callers.
package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.vms.util.network.NetworkUtil;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives UDP datagrams on consecutive local ports, one pipeline source per port: channel i is
 * port base + i. A unicast source binds free ports, the first one even (RTP on an even port, RTCP
 * on the next). A multicast source binds the given ports and joins the group on each, for a given
 * sender only when one is named. Each datagram goes on as a buffer stamped with its arrival time;
 * a channel delivers as soon as it is linked, until it is stopped.
 */
public class UdpSource
{
   private static final Logger LOG = LoggerFactory.getLogger(UdpSource.class);
   private static final int MAX_DATAGRAM = 65536;
   private static final int BIND_ATTEMPTS = 20;

   private final String sourceHost;
   private final List<DatagramChannel> sockets = new ArrayList<>();
   private final List<ChannelSource> channels = new ArrayList<>();
   private final List<MembershipKey> memberships = new ArrayList<>();
   private final InetAddress group;
   private final Optional<InetAddress> sender;
   private final NetworkInterface multicastInterface;

   /**
    * Binds channelCount consecutive free ports for unicast packets from the given host.
    */
   public UdpSource(String sourceHost, int channelCount) throws IOException
   {
      this.sourceHost = sourceHost;
      this.group = null;
      this.sender = Optional.empty();
      this.multicastInterface = null;
      bindConsecutive(channelCount);
      startReaders();
   }

   /**
    * Binds the given ports and joins the multicast group on each.
    *
    * @param sourceHost the sender to join the group for (a source-specific join), or empty for any
    */
   public UdpSource(Optional<String> sourceHost, String group, int... ports) throws IOException
   {
      this.sourceHost = sourceHost.orElse(group);
      this.group = InetAddress.getByName(group);
      this.sender = sourceHost.isPresent() ? Optional.of(InetAddress.getByName(sourceHost.get())) : Optional.empty();
      this.multicastInterface = pickInterface(sender.orElse(this.group));
      try
      {
         for (int port : ports)
         {
            DatagramChannel socket = DatagramChannel.open(StandardProtocolFamily.INET)
                                                    .setOption(StandardSocketOptions.SO_REUSEADDR, true)
                                                    .bind(new InetSocketAddress(port));
            sockets.add(socket);
         }
         joinGroups();
      }
      catch (IOException | RuntimeException e)
      {
         shutdown();
         throw e;
      }
      startReaders();
   }

   public int getBasePort()
   {
      return sockets.get(0).socket().getLocalPort();
   }

   public Source getChannel(int index)
   {
      return channels.get(index);
   }

   /**
    * Joins the multicast group again on every port (after {@link #leaveGroups()}); a unicast
    * source has no group.
    */
   public synchronized void joinGroups()
   {
      if (group == null || !memberships.isEmpty())
      {
         return;
      }
      try
      {
         for (DatagramChannel socket : sockets)
         {
            memberships.add(sender.isPresent()
                  ? socket.join(group, multicastInterface, sender.get())
                  : socket.join(group, multicastInterface));
         }
         LOG.debug("Joined {} on {}", group, multicastInterface);
      }
      catch (IOException e)
      {
         throw new UncheckedIOException("Cannot join " + group, e);
      }
   }

   /**
    * Leaves the multicast group on every port; the ports stay bound.
    */
   public synchronized void leaveGroups()
   {
      memberships.forEach(MembershipKey::drop);
      memberships.clear();
   }

   public synchronized void shutdown()
   {
      leaveGroups();
      for (DatagramChannel socket : sockets)
      {
         try
         {
            socket.close();
         }
         catch (IOException e)
         {
            LOG.debug("Closing a socket failed", e);
         }
      }
   }

   @Override
   public String toString()
   {
      return "UdpSource[" + sourceHost + (sockets.isEmpty() ? "" : ":" + getBasePort()) + "]";
   }

   private void bindConsecutive(int count) throws IOException
   {
      for (int attempt = 0; attempt < BIND_ATTEMPTS && sockets.size() < count; attempt++)
      {
         closeAll();
         try
         {
            DatagramChannel first = DatagramChannel.open().bind(new InetSocketAddress(0));
            sockets.add(first);
            int base = first.socket().getLocalPort();
            if (base % 2 != 0 && attempt < BIND_ATTEMPTS - 1)
            {
               continue;
            }
            for (int i = 1; i < count; i++)
            {
               sockets.add(DatagramChannel.open().bind(new InetSocketAddress(base + i)));
            }
         }
         catch (IOException e)
         {
            LOG.debug("Ports taken, trying others", e);
         }
      }
      if (sockets.size() < count)
      {
         closeAll();
         throw new IOException("No " + count + " consecutive free UDP ports");
      }
   }

   private void closeAll()
   {
      shutdown();
      sockets.clear();
   }

   private void startReaders()
   {
      for (int i = 0; i < sockets.size(); i++)
      {
         ChannelSource channel = new ChannelSource(i);
         channels.add(channel);
         DatagramChannel socket = sockets.get(i);
         Thread reader = new Thread(() -> read(socket, channel), "udp-" + socket.socket().getLocalPort());
         reader.setDaemon(true);
         reader.start();
      }
   }

   private void read(DatagramChannel socket, ChannelSource channel)
   {
      ByteBuffer datagram = ByteBuffer.allocate(MAX_DATAGRAM);
      try
      {
         while (socket.isOpen())
         {
            datagram.clear();
            socket.receive(datagram);
            datagram.flip();
            channel.deliver(Unpooled.copiedBuffer(datagram), DateTime.now(DateTimeZone.UTC));
         }
      }
      catch (ClosedChannelException e)
      {
         // shut down
      }
      catch (IOException e)
      {
         LOG.warn("Receiving on {} failed", this, e);
      }
   }

   private static NetworkInterface pickInterface(InetAddress target) throws IOException
   {
      InetAddress local = NetworkUtil.pickBestLocalAddressToCommunicateWith(target, NetworkUtil.getInterfaceAddresses());
      NetworkInterface iface = NetworkInterface.getByInetAddress(local);
      // Loopback carries multicast though it does not say so.
      if (iface != null && (iface.supportsMulticast() || iface.isLoopback()))
      {
         return iface;
      }
      for (NetworkInterface candidate : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
         if (candidate.isUp() && candidate.supportsMulticast())
         {
            return candidate;
         }
      }
      throw new IOException("No network interface supports multicast");
   }
}
