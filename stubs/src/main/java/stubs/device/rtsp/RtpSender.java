// Stand-in for a camera's RTP sender that is told where to send, without RTSP: the sample clip's video or audio over UDP.
package stubs.device.rtsp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.function.Supplier;

/**
 * Plays one track of the sample clip, in real time and in a loop, as RTP over UDP to one
 * destination (unicast, or a multicast group), with RTCP sender reports to the next port: what a
 * device sends once a session set up by other means (such as SOAP) plays.
 */
public final class RtpSender implements AutoCloseable
{
   private final RtpSession session;

   /**
    * Starts sending.
    *
    * @param local the address to send from
    * @param extraNalUnits video: the NAL units to send with each frame, before its slices (see
    *        {@link RtspServer#setExtraNalUnits})
    * @param audioTrailer audio: the bytes to end each packet's payload with
    */
   public RtpSender(InetAddress local, InetSocketAddress destination, boolean audio, Supplier<List<byte[]>> extraNalUnits,
                    Supplier<byte[]> audioTrailer) throws IOException
   {
      InetSocketAddress rtcp = new InetSocketAddress(destination.getAddress(), destination.getPort() + 1);
      session = new RtpSession(destination.toString(), "udp");
      session.addTrack(audio ? RtpSession.AUDIO : RtpSession.VIDEO,
                       RtpOutput.udp(local, destination, rtcp, destination.getAddress().isMulticastAddress()));
      session.setAudioTrailer(audioTrailer);
      session.play(extraNalUnits, URI.create("rtp://" + destination.getHostString() + ":" + destination.getPort()));
   }

   @Override
   public void close()
   {
      session.close();
   }
}
