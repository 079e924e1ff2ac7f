// Stand-in for jnetpcap 1.4 (org.jnetpcap.packet), which no registry here serves.
package org.jnetpcap.packet;

import java.nio.ByteBuffer;

import org.jnetpcap.nio.JMemory;
import org.jnetpcap.protocol.tcpip.Udp;

/**
 * One captured packet. Its headers are decoded on demand: the link layer (null/loopback,
 * Ethernet with 802.1Q tags, raw IP, Linux cooked), IPv4, then UDP.
 */
public class PcapPacket
{
   private static final int DLT_NULL = 0;
   private static final int DLT_EN10MB = 1;
   private static final int DLT_RAW_BSD = 12;
   private static final int DLT_RAW = 101;
   private static final int DLT_LINUX_SLL = 113;
   private static final int ETHERTYPE_IPV4 = 0x0800;
   private static final int ETHERTYPE_VLAN = 0x8100;
   private static final int PROTOCOL_UDP = 17;

   private byte[] data = new byte[0];
   private int datalink;

   /**
    * The memory type is ignored, and each packet owns a copy of its bytes. A jnetpcap POINTER
    * packet instead only peers native memory that the next read may reuse.
    */
   public PcapPacket(JMemory.Type type)
   {
   }

   static boolean isDecodable(int dlt)
   {
      return dlt == DLT_NULL || dlt == DLT_EN10MB || dlt == DLT_RAW_BSD || dlt == DLT_RAW || dlt == DLT_LINUX_SLL;
   }

   /**
    * Called by the capture reading into this packet.
    */
   public void setData(byte[] data, int datalink)
   {
      this.data = data;
      this.datalink = datalink;
   }

   /**
    * Binds the UDP header of this packet, if it has one, to the given header object.
    */
   public boolean hasHeader(Udp udp)
   {
      ByteBuffer bytes = ByteBuffer.wrap(data);
      int ip = ipv4Offset(bytes);
      // Only IPv4 is followed, so UDP carried in IPv6 is never found here, while jnetpcap's
      // decoder binds it as well.
      if (ip < 0 || ip + 20 > data.length || (data[ip] & 0xF0) != 0x40)
      {
         return false;
      }
      int headerLength = (data[ip] & 0x0F) * 4;
      int totalLength = Math.min(bytes.getShort(ip + 2) & 0xFFFF, data.length - ip);
      boolean firstFragment = (bytes.getShort(ip + 6) & 0x1FFF) == 0;
      if ((data[ip + 9] & 0xFF) != PROTOCOL_UDP || !firstFragment || headerLength + 8 > totalLength)
      {
         return false;
      }
      int start = ip + headerLength;
      int udpLength = Math.min(bytes.getShort(start + 4) & 0xFFFF, ip + totalLength - start);
      if (udpLength < 8)
      {
         return false;
      }
      udp.bind(data, start, udpLength);
      return true;
   }

   /**
    * @return where the IPv4 header starts, or -1 if the packet carries no IPv4
    */
   private int ipv4Offset(ByteBuffer bytes)
   {
      switch (datalink)
      {
      case DLT_EN10MB:
         int offset = 12;
         while (offset + 2 <= data.length && (bytes.getShort(offset) & 0xFFFF) == ETHERTYPE_VLAN)
         {
            offset += 4;
         }
         return offset + 2 <= data.length && (bytes.getShort(offset) & 0xFFFF) == ETHERTYPE_IPV4 ? offset + 2 : -1;
      case DLT_LINUX_SLL:
         return data.length >= 16 && (bytes.getShort(14) & 0xFFFF) == ETHERTYPE_IPV4 ? 16 : -1;
      case DLT_NULL:
         // The address family, in the byte order of the capturing host: 2 is IPv4.
         return data.length >= 4 && (bytes.getInt(0) == 2 || Integer.reverseBytes(bytes.getInt(0)) == 2) ? 4 : -1;
      case DLT_RAW:
      case DLT_RAW_BSD:
         return 0;
      default:
         return -1;
      }
   }
}
