// Stand-in for the maker's vms utility library (com.meldavik.vms.util.network), written from its callers.
package com.meldavik.vms.util.network;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Looks at this host's network interfaces to tell which local address reaches a device.
 */
public final class NetworkUtil
{
   private NetworkUtil()
   {
   }

   /**
    * @return the addresses of every interface that is up, loopback included
    */
   public static Set<InterfaceAddress> getInterfaceAddresses() throws SocketException
   {
      Set<InterfaceAddress> addresses = new LinkedHashSet<>();
      for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
         if (iface.isUp())
         {
            addresses.addAll(iface.getInterfaceAddresses());
         }
      }
      return addresses;
   }

   /**
    * Picks the local address a device at the given address is reached from: one on the same
    * subnet if there is one, else the one the system routes through, else the first given.
    *
    * @throws IllegalArgumentException if no address is given
    */
   public static InetAddress pickBestLocalAddressToCommunicateWith(InetAddress target, Set<InterfaceAddress> candidates)
   {
      if (candidates.isEmpty())
      {
         throw new IllegalArgumentException("No local addresses to choose from");
      }
      for (InterfaceAddress candidate : candidates)
      {
         if (isOnSubnet(target, candidate))
         {
            return candidate.getAddress();
         }
      }
      try (DatagramSocket probe = new DatagramSocket())
      {
         // Connecting a datagram socket sends nothing; it only asks the system for a route.
         probe.connect(target, 9);
         InetAddress routed = probe.getLocalAddress();
         for (InterfaceAddress candidate : candidates)
         {
            if (candidate.getAddress().equals(routed))
            {
               return routed;
            }
         }
      }
      catch (IOException e)
      {
         // no route; fall through to the first candidate
      }
      return candidates.iterator().next().getAddress();
   }

   /**
    * @return the first IPv4 address of an interface that is up and is not loopback or virtual
    */
   public static Optional<InetAddress> getLocalPrimaryAddress()
   {
      try
      {
         for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces()))
         {
            if (!iface.isUp() || iface.isLoopback() || iface.isVirtual())
            {
               continue;
            }
            for (InterfaceAddress address : iface.getInterfaceAddresses())
            {
               if (address.getAddress() instanceof Inet4Address)
               {
                  return Optional.of(address.getAddress());
               }
            }
         }
      }
      catch (SocketException e)
      {
         // no interfaces to read
      }
      return Optional.empty();
   }

   private static boolean isOnSubnet(InetAddress target, InterfaceAddress candidate)
   {
      byte[] a = target.getAddress();
      byte[] b = candidate.getAddress().getAddress();
      if (a.length != b.length)
      {
         return false;
      }
      int prefix = candidate.getNetworkPrefixLength();
      for (int bit = 0; bit < prefix; bit++)
      {
         int mask = 0x80 >> (bit % 8);
         if ((a[bit / 8] & mask) != (b[bit / 8] & mask))
         {
            return false;
         }
      }
      return true;
   }
}
