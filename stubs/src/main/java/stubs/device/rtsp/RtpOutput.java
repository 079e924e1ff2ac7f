// Stand-in for a camera's RTP sender: where the RTSP stand-in server sends a track's RTP and RTCP packets.
package stubs.device.rtsp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transport of one track of a session: $-framed blocks on the RTSP connection (RFC 2326
 * section 10.12), or UDP datagrams to the client's ports or to a multicast group.
 */
abstract class RtpOutput
{
   private static final Logger LOG = LoggerFactory.getLogger(RtpOutput.class);

   /**
    * Sends one packet; one that cannot go now is dropped, as over UDP.
    */
   abstract void send(ByteBuf packet, boolean rtcp);

   void close()
   {
   }

   /**
    * @return the server_port value of the Transport header
    */
   String serverPorts()
   {
      return "";
   }

   static RtpOutput interleaved(Channel connection, int rtpChannel, int rtcpChannel)
   {
      return new RtpOutput()
      {
         @Override
         void send(ByteBuf packet, boolean rtcp)
         {
            if (!connection.isActive() || !connection.isWritable())
            {
               return;
            }
            ByteBuf head = Unpooled.buffer(4).writeByte('$').writeByte(rtcp ? rtcpChannel : rtpChannel).writeShort(packet.readableBytes());
            // Written below the RTSP encoder, which takes RTSP messages only.
            connection.pipeline().firstContext().writeAndFlush(Unpooled.wrappedBuffer(head, packet));
         }
      };
   }

   /**
    * @param multicast whether the destinations are a group, reached through the interface of the
    *        local address
    */
   static RtpOutput udp(InetAddress local, InetSocketAddress rtpTo, InetSocketAddress rtcpTo, boolean multicast) throws IOException
   {
      DatagramChannel rtpSocket = open(local, multicast);
      DatagramChannel rtcpSocket;
      try
      {
         rtcpSocket = open(local, multicast);
      }
      catch (IOException e)
      {
         rtpSocket.close();
         throw e;
      }
      return new RtpOutput()
      {
         @Override
         void send(ByteBuf packet, boolean rtcp)
         {
            try
            {
               (rtcp ? rtcpSocket : rtpSocket).send(packet.nioBuffer(), rtcp ? rtcpTo : rtpTo);
            }
            catch (IOException e)
            {
               LOG.debug("Sending to {} failed", rtcp ? rtcpTo : rtpTo, e);
            }
         }

         @Override
         void close()
         {
            try
            {
               rtpSocket.close();
               rtcpSocket.close();
            }
            catch (IOException e)
            {
               LOG.debug("Closing a socket failed", e);
            }
         }

         @Override
         String serverPorts()
         {
            return rtpSocket.socket().getLocalPort() + "-" + rtcpSocket.socket().getLocalPort();
         }
      };
   }

   private static DatagramChannel open(InetAddress local, boolean multicast) throws IOException
   {
      DatagramChannel socket = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress(local, 0));
      if (multicast)
      {
         NetworkInterface nif = NetworkInterface.getByInetAddress(local.isLoopbackAddress() ? InetAddress.getLoopbackAddress() : local);
         if (nif != null)
         {
            socket.setOption(StandardSocketOptions.IP_MULTICAST_IF, nif);
         }
         socket.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 1);
         socket.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
      }
      return socket;
   }
}
