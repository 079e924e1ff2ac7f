// Stand-in for jnetpcap 1.4 (org.jnetpcap.protocol.tcpip), which no registry here serves.
package org.jnetpcap.protocol.tcpip;

import java.util.Arrays;

/**
 * A UDP header, bound to a packet by {@code PcapPacket.hasHeader}.
 */
public class Udp
{
   private byte[] data;
   private int offset;
   private int length;

   /**
    * Called by the packet that holds this header.
    *
    * @param length the UDP length, header included
    */
   public void bind(byte[] data, int offset, int length)
   {
      this.data = data;
      this.offset = offset;
      this.length = length;
   }

   public int destination()
   {
      return ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
   }

   /**
    * @return a copy of the datagram's payload
    */
   public byte[] getPayload()
   {
      return Arrays.copyOfRange(data, offset + 8, offset + length);
   }
}
