// Stand-in for jnetpcap 1.4 (org.jnetpcap), which no registry here serves: a pure-Java reader of classic pcap files.
package org.jnetpcap;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jnetpcap.packet.PcapPacket;

/**
 * An offline capture: a classic pcap file (microsecond or nanosecond, either byte order) read
 * packet by packet. Live capture and pcapng are not read.
 */
public final class Pcap
{
   public static final int NEXT_EX_OK = 1;
   public static final int NEXT_EX_NOT_OK = -1;
   public static final int NEXT_EX_EOF = -2;

   private static final int MAGIC_MICROS = 0xa1b2c3d4;
   private static final int MAGIC_NANOS = 0xa1b23c4d;
   private static final int GLOBAL_HEADER_LENGTH = 24;
   private static final int RECORD_HEADER_LENGTH = 16;

   private final InputStream in;
   private final ByteOrder order;
   private final int datalink;

   private Pcap(InputStream in, ByteOrder order, int datalink)
   {
      this.in = in;
      this.order = order;
      this.datalink = datalink;
   }

   /**
    * @param errbuf receives the reason when the file cannot be opened
    * @return the capture, or null if the file cannot be read as one
    */
   public static Pcap openOffline(String fname, StringBuilder errbuf)
   {
      InputStream in = null;
      try
      {
         in = new BufferedInputStream(new FileInputStream(fname));
         ByteBuffer header = ByteBuffer.wrap(readFully(in, GLOBAL_HEADER_LENGTH));
         ByteOrder order = ByteOrder.BIG_ENDIAN;
         int magic = header.getInt(0);
         if (magic != MAGIC_MICROS && magic != MAGIC_NANOS)
         {
            order = ByteOrder.LITTLE_ENDIAN;
            magic = header.order(order).getInt(0);
            if (magic != MAGIC_MICROS && magic != MAGIC_NANOS)
            {
               throw new IOException("not a classic pcap file");
            }
         }
         return new Pcap(in, order, header.order(order).getInt(20));
      }
      catch (IOException e)
      {
         errbuf.append(fname).append(": ").append(e.getMessage());
         closeQuietly(in);
         return null;
      }
   }

   /**
    * @return the link-layer header type (DLT) of the capture's packets
    */
   public int datalink()
   {
      return datalink;
   }

   /**
    * Reads the next packet into the given one.
    *
    * @return {@link #NEXT_EX_OK}, {@link #NEXT_EX_EOF} at the end, or {@link #NEXT_EX_NOT_OK} for a
    *         damaged file
    */
   public int nextEx(PcapPacket packet)
   {
      try
      {
         byte[] recordHeader = new byte[RECORD_HEADER_LENGTH];
         int first = in.read(recordHeader, 0, 1);
         if (first < 0)
         {
            return NEXT_EX_EOF;
         }
         System.arraycopy(readFully(in, RECORD_HEADER_LENGTH - 1), 0, recordHeader, 1, RECORD_HEADER_LENGTH - 1);
         // Only the captured length is taken from the record header. Its timestamp and original
         // length are dropped, while jnetpcap passes them on in the packet's capture header.
         int capturedLength = ByteBuffer.wrap(recordHeader).order(order).getInt(8);
         // Only a negative length is refused here. libpcap also rejects a captured length above
         // its largest allowed snapshot length as a damaged record.
         if (capturedLength < 0)
         {
            return NEXT_EX_NOT_OK;
         }
         packet.setData(readFully(in, capturedLength), datalink);
         return NEXT_EX_OK;
      }
      catch (IOException e)
      {
         return NEXT_EX_NOT_OK;
      }
   }

   public void close()
   {
      closeQuietly(in);
   }

   private static byte[] readFully(InputStream in, int length) throws IOException
   {
      byte[] data = in.readNBytes(length);
      if (data.length < length)
      {
         throw new EOFException("file ends inside a header or packet");
      }
      return data;
   }

   private static void closeQuietly(InputStream in)
   {
      try
      {
         if (in != null)
         {
            in.close();
         }
      }
      catch (IOException e)
      {
         // nothing left to release
      }
   }
}
