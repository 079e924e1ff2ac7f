// Stand-in for jnetpcap 1.4 (org.jnetpcap.packet), which no registry here serves.
package org.jnetpcap.packet;

/**
 * Maps a capture's link-layer type to the protocol its packets are decoded from.
 */
public final class JRegistry
{
   /** The id of a link type this reader cannot decode: packets then hold only payload. */
   public static final int PAYLOAD_ID = -1;

   private JRegistry()
   {
   }

   /**
    * @return the DLT itself for a link type {@link PcapPacket} decodes (null/loopback, Ethernet,
    *         raw IP, Linux cooked), else {@link #PAYLOAD_ID}
    */
   public static int mapDLTToId(int dlt)
   {
      // Gives back the DLT itself, where jnetpcap returns the id of the protocol registered for
      // that link type.
      return PcapPacket.isDecodable(dlt) ? dlt : PAYLOAD_ID;
   }
}
