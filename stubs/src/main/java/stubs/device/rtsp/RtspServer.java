// Stand-in for a camera's RTSP server (RFC 2326): serves the sample clip as RTP for the device stand-ins.
package stubs.device.rtsp;

import com.google.common.io.BaseEncoding;
import com.google.common.net.InetAddresses;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspDecoder;
import io.netty.handler.codec.rtsp.RtspEncoder;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An RTSP 1.0 server on one address and port that serves the sample clip under the paths it is
 * given. DESCRIBE gives an H.264 track with the clip's parameter sets and, for a path served with
 * audio, a PCMU track. SETUP takes RTP over the RTSP connection (interleaved), UDP unicast or UDP
 * multicast; PLAY sends the clip in real time and in a loop, with RTCP sender reports; TEARDOWN or
 * the end of the connection ends the session; PAUSE stops sending until the next PLAY. A PLAY
 * with {@code Require: onvif-replay} and an absolute Range ({@code clock=start[-end]}) plays the
 * clip as a recording from that time on, at the Scale asked, with the ONVIF replay header
 * extension. With credentials set, every request must carry Basic or Digest authorization, else
 * it is answered 401 with both challenges. A path served as a multicast stream is described with
 * each track's group and port and sent there, whatever transport its SETUP asks for.
 * <p>
 * A request names a path as {@code rtsp://host:port/<path>[?query]}, the query being ignored; its
 * tracks are {@code <path>/trackID=1} (video) and {@code <path>/trackID=2} (audio).
 */
public class RtspServer implements AutoCloseable
{
   private static final Logger LOG = LoggerFactory.getLogger(RtspServer.class);
   private static final String REALM = "RTSP stand-in";
   private static final int SESSION_TIMEOUT_SECONDS = 60;
   private static final int MAX_REQUEST_LENGTH = 1 << 16;
   private static final String PUBLIC_METHODS = "OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER, SET_PARAMETER";
   /** an absolute time of a Range header (RFC 2326 section 3.7) */
   private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss[.SSS]'Z'");
   private static final Pattern PARAMETER = Pattern.compile("([A-Za-z0-9_-]+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)");
   private static final Pattern TRACK = Pattern.compile("trackID=(\\d+)");
   private static final SecureRandom RANDOM = new SecureRandom();

   private final InetAddress address;
   private final int port;
   /** The paths served, in the order given, each with whether it has audio. */
   private final Map<String, Boolean> paths = new LinkedHashMap<>();
   private final Map<String, Supplier<List<byte[]>>> extraNalUnits = new ConcurrentHashMap<>();
   /** The group and port of each track (1 video, 2 audio) of the paths served as multicast streams. */
   private final Map<String, Map<Integer, InetSocketAddress>> multicast = new ConcurrentHashMap<>();
   private final Map<String, RtpSession> sessions = new ConcurrentHashMap<>();
   private final String nonce = randomHex(16);
   private volatile boolean interleaved = true;
   private volatile String user;
   private volatile String password;
   private EventLoopGroup group;
   private Channel server;
   private int boundPort;

   /**
    * @param port the port to listen on; 0 for any free one
    */
   public RtspServer(InetAddress address, int port)
   {
      this.address = address;
      this.port = port;
      this.boundPort = port;
   }

   /**
    * From now on every request must be authorized with these credentials, by Basic or Digest.
    */
   public void setCredentials(String user, String password)
   {
      this.password = password;
      this.user = user;
   }

   /**
    * Whether RTP may travel over the RTSP connection (the default); without it a SETUP that asks
    * for that is answered 461 Unsupported Transport, as by a device that sends over UDP only.
    */
   public void setInterleaved(boolean allowed)
   {
      this.interleaved = allowed;
   }

   /**
    * Serves the clip under a path (such as "h264.sdp"), with its audio track or without.
    */
   public synchronized void serve(String path, boolean audio)
   {
      paths.put(strip(path), audio);
   }

   /**
    * Serves the clip under a path as a multicast stream: its video to a group and port (RTCP to
    * the port above), its audio, unless null, to another; DESCRIBE gives each track's group (TTL 1)
    * and port, and a SETUP of the path is answered with them.
    */
   public synchronized void serveMulticast(String path, InetSocketAddress video, InetSocketAddress audio)
   {
      paths.put(strip(path), audio != null);
      multicast.put(strip(path), audio == null ? Map.of(RtpSession.VIDEO, video) : Map.of(RtpSession.VIDEO, video, RtpSession.AUDIO, audio));
   }

   /**
    * Gives the NAL units (each with its header byte, without a start code) to send with each
    * video frame of a path, before its slices. The supplier is asked once a frame. (The clip's
    * own SEI units are never sent.)
    */
   public void setExtraNalUnits(String path, Supplier<List<byte[]>> units)
   {
      extraNalUnits.put(strip(path), units);
   }

   /**
    * @throws UncheckedIOException if the address and port cannot be bound
    */
   public synchronized void start()
   {
      if (server != null)
      {
         return;
      }
      SampleClip.get();
      group = new NioEventLoopGroup(1, new DefaultThreadFactory("rtsp-server", true));
      ServerBootstrap bootstrap = new ServerBootstrap()
            .group(group)
            .channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>()
            {
               @Override
               protected void initChannel(SocketChannel ch)
               {
                  ch.pipeline().addLast(new RtspDecoder(), new HttpObjectAggregator(MAX_REQUEST_LENGTH), new RtspEncoder(), new Handler());
               }
            });
      try
      {
         server = bootstrap.bind(address, port).sync().channel();
      }
      catch (Exception e)
      {
         group.shutdownGracefully();
         group = null;
         throw new UncheckedIOException(new IOException("Cannot listen on " + address + ":" + port, e));
      }
      boundPort = ((InetSocketAddress) server.localAddress()).getPort();
      LOG.info("RTSP server at {}", uri(""));
   }

   /**
    * Ends every session and stops listening.
    */
   @Override
   public synchronized void close()
   {
      sessions.values().forEach(RtpSession::close);
      sessions.clear();
      if (server != null)
      {
         server.close().awaitUninterruptibly();
         group.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
         server = null;
      }
   }

   /**
    * @return the URL of a path, such as rtsp://127.0.0.21:554/h264.sdp
    */
   public URI uri(String path)
   {
      return URI.create("rtsp://" + InetAddresses.toUriString(address) + ":" + boundPort + "/" + strip(path));
   }

   private static long clock(String time)
   {
      return LocalDateTime.parse(time, CLOCK).toInstant(ZoneOffset.UTC).toEpochMilli();
   }

   private static String strip(String path)
   {
      return path.startsWith("/") ? path.substring(1) : path;
   }

   /**
    * The path served and the track (0 for the whole) that a request URL names.
    */
   private synchronized Optional<Pair<String, Integer>> target(String requestUri)
   {
      String path;
      try
      {
         path = strip(Optional.ofNullable(URI.create(requestUri).getPath()).orElse(""));
      }
      catch (IllegalArgumentException e)
      {
         return Optional.empty();
      }
      for (String served : paths.keySet())
      {
         if (path.equals(served) || path.equals(served + "/"))
         {
            return Optional.of(Pair.of(served, 0));
         }
         Matcher track = TRACK.matcher(path.startsWith(served + "/") ? path.substring(served.length() + 1) : "");
         if (track.matches())
         {
            return Optional.of(Pair.of(served, Integer.parseInt(track.group(1))));
         }
      }
      return Optional.empty();
   }

   private FullHttpResponse answer(Channel channel, FullHttpRequest request, Set<String> own)
   {
      if (!authorized(request))
      {
         FullHttpResponse response = response(RtspResponseStatuses.UNAUTHORIZED);
         response.headers().add(RtspHeaderNames.WWW_AUTHENTICATE,
                                String.format("Digest realm=\"%s\", nonce=\"%s\", algorithm=MD5, qop=\"auth\"", REALM, nonce));
         response.headers().add(RtspHeaderNames.WWW_AUTHENTICATE, String.format("Basic realm=\"%s\"", REALM));
         return response;
      }
      String method = request.method().name();
      String sessionId = Optional.ofNullable(request.headers().get(RtspHeaderNames.SESSION)).map(s -> s.split(";")[0].trim()).orElse(null);
      RtpSession session = sessionId == null ? null : sessions.get(sessionId);
      if (sessionId != null && session == null && !method.equals("OPTIONS"))
      {
         return response(RtspResponseStatuses.SESSION_NOT_FOUND);
      }
      switch (method)
      {
      case "OPTIONS":
         FullHttpResponse options = response(RtspResponseStatuses.OK);
         options.headers().set(RtspHeaderNames.PUBLIC, PUBLIC_METHODS);
         return options;
      case "DESCRIBE":
         return describe(request);
      case "SETUP":
         return setup(channel, request, session, own);
      case "PLAY":
         if (session == null)
         {
            return response(RtspResponseStatuses.SESSION_NOT_FOUND);
         }
         String range = request.headers().get(RtspHeaderNames.RANGE, "npt=0.000-");
         if (range.startsWith("clock=") && request.headers().get(RtspHeaderNames.REQUIRE, "").contains("onvif-replay"))
         {
            // ONVIF replay (ONVIF streaming specification 6): the recording from the Range's start time on, at the Scale asked.
            String[] times = range.substring(6).split("-");
            double scale = Double.parseDouble(request.headers().get(RtspHeaderNames.SCALE, "1"));
            session.replayFrom(clock(times[0]), times.length > 1 ? clock(times[1]) : scale > 0 ? Long.MAX_VALUE : Long.MIN_VALUE, scale);
         }
         String rtpInfo = session.play(() -> extraNalUnits.getOrDefault(session.path, List::of).get(), uri(session.path));
         // This PLAY answer has no Scale header, even when an ONVIF replay asked for one. An RTSP
         // server that follows RFC 2326 gives back the Scale it actually chose in the PLAY
         // response.
         FullHttpResponse play = withSession(response(RtspResponseStatuses.OK), session);
         play.headers().set(RtspHeaderNames.RANGE, range);
         play.headers().set(RtspHeaderNames.RTP_INFO, rtpInfo);
         return play;
      case "PAUSE":
         if (session == null)
         {
            return response(RtspResponseStatuses.SESSION_NOT_FOUND);
         }
         session.pause();
         return withSession(response(RtspResponseStatuses.OK), session);
      case "TEARDOWN":
         if (session != null)
         {
            sessions.remove(session.id);
            own.remove(session.id);
            session.close();
         }
         return response(RtspResponseStatuses.OK);
      case "GET_PARAMETER":
      case "SET_PARAMETER":
         // The body of GET_PARAMETER and SET_PARAMETER is never read, so any parameter is answered
         // 200 OK. An RFC 2326 server that does not understand a parameter in SET_PARAMETER
         // answers 451 Parameter Not Understood instead.
         return session == null ? response(RtspResponseStatuses.OK) : withSession(response(RtspResponseStatuses.OK), session);
      default:
         return response(RtspResponseStatuses.NOT_IMPLEMENTED);
      }
   }

   private FullHttpResponse describe(FullHttpRequest request)
   {
      Optional<Pair<String, Integer>> target = target(request.uri());
      if (target.isEmpty())
      {
         return response(RtspResponseStatuses.NOT_FOUND);
      }
      String path = target.get().getLeft();
      boolean audio = hasAudio(path);
      SampleClip clip = SampleClip.get();
      StringBuilder sdp = new StringBuilder()
            .append("v=0\r\n")
            .append("o=- ").append(Math.abs(nonce.hashCode())).append(" 1 IN IP4 ").append(address.getHostAddress()).append("\r\n")
            .append("s=").append(path).append("\r\n")
            .append("c=IN IP4 0.0.0.0\r\n")
            .append("t=0 0\r\n")
            .append("a=control:*\r\n")
            .append("a=range:npt=0-\r\n")
            .append(media(path, RtpSession.VIDEO, "video", SampleClip.VIDEO_PAYLOAD_TYPE))
            .append("a=rtpmap:").append(SampleClip.VIDEO_PAYLOAD_TYPE).append(" H264/").append(SampleClip.VIDEO_CLOCK_RATE).append("\r\n")
            .append("a=fmtp:").append(SampleClip.VIDEO_PAYLOAD_TYPE).append(' ').append(clip.fmtp).append("\r\n")
            .append("a=control:trackID=1\r\n");
      if (audio && clip.audioTrack >= 0)
      {
         sdp.append(media(path, RtpSession.AUDIO, "audio", SampleClip.AUDIO_PAYLOAD_TYPE))
            .append("a=rtpmap:").append(SampleClip.AUDIO_PAYLOAD_TYPE).append(" PCMU/").append(clip.audioRate).append("\r\n")
            .append("a=control:trackID=2\r\n");
      }
      FullHttpResponse response = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, RtspResponseStatuses.OK,
                                                              Unpooled.copiedBuffer(sdp, StandardCharsets.UTF_8));
      response.headers().set(RtspHeaderNames.CONTENT_TYPE, "application/sdp");
      response.headers().set(RtspHeaderNames.CONTENT_BASE, uri(path) + "/");
      return response;
   }

   /**
    * The m= line of a track, and the c= line of its group where its path is a multicast stream.
    */
   private String media(String path, int track, String type, int payloadType)
   {
      InetSocketAddress group = multicast.getOrDefault(path, Map.of()).get(track);
      return group == null ? String.format("m=%s 0 RTP/AVP %d\r\n", type, payloadType)
            : String.format("m=%s %d RTP/AVP %d\r\nc=IN IP4 %s/1\r\n", type, group.getPort(), payloadType, group.getAddress().getHostAddress());
   }

   private synchronized boolean hasAudio(String path)
   {
      return paths.getOrDefault(path, false);
   }

   private FullHttpResponse setup(Channel channel, FullHttpRequest request, RtpSession existing, Set<String> own)
   {
      Optional<Pair<String, Integer>> target = target(request.uri());
      if (target.isEmpty() || target.get().getRight() != RtpSession.VIDEO && (target.get().getRight() != RtpSession.AUDIO || !hasAudio(target.get().getLeft())))
      {
         return response(RtspResponseStatuses.NOT_FOUND);
      }
      String transportHeader = request.headers().get(RtspHeaderNames.TRANSPORT);
      if (transportHeader == null)
      {
         return response(RtspResponseStatuses.UNSUPPORTED_TRANSPORT);
      }
      String path = target.get().getLeft();
      int track = target.get().getRight();
      TransportParameters transport = TransportParameters.parse(transportHeader);
      String answer;
      RtpSession session = existing != null ? existing : new RtpSession(randomHex(8), path);
      try
      {
         switch (multicast.containsKey(path) ? TransportTypeEnum.UDP_MULTICAST : transport.getTransportType())
         {
         case RTSP_INTERLEAVED:
            if (!interleaved)
            {
               return response(RtspResponseStatuses.UNSUPPORTED_TRANSPORT);
            }
            Pair<Integer, Integer> channels = transport.getInterleavedChannels().orElse(Pair.of(2 * track - 2, 2 * track - 1));
            answer = String.format("RTP/AVP/TCP;unicast;interleaved=%d-%d", channels.getLeft(), channels.getRight());
            session.addTrack(track, RtpOutput.interleaved(channel, channels.getLeft(), channels.getRight()));
            break;
         case UDP_UNICAST:
            if (transport.getClientPorts().isEmpty())
            {
               return response(RtspResponseStatuses.UNSUPPORTED_TRANSPORT);
            }
            Pair<Integer, Integer> client = transport.getClientPorts().get();
            InetAddress host = ((InetSocketAddress) channel.remoteAddress()).getAddress();
            RtpOutput udp = RtpOutput.udp(address, new InetSocketAddress(host, client.getLeft()), new InetSocketAddress(host, client.getRight()), false);
            answer = String.format("RTP/AVP;unicast;client_port=%d-%d;server_port=%s", client.getLeft(), client.getRight(), udp.serverPorts());
            session.addTrack(track, udp);
            break;
         default:
            InetSocketAddress given = multicast.getOrDefault(path, Map.of()).get(track);
            String multicastGroup = given == null ? multicastGroup(path) : given.getAddress().getHostAddress();
            Pair<Integer, Integer> ports = given == null ? transport.getPorts().orElse(Pair.of(5000 + 2 * track, 5001 + 2 * track))
                                                         : Pair.of(given.getPort(), given.getPort() + 1);
            InetAddress groupAddress = InetAddress.getByName(multicastGroup);
            answer = String.format("RTP/AVP;multicast;destination=%s;port=%d-%d;ttl=1", multicastGroup, ports.getLeft(), ports.getRight());
            session.addTrack(track, RtpOutput.udp(address, new InetSocketAddress(groupAddress, ports.getLeft()),
                                                  new InetSocketAddress(groupAddress, ports.getRight()), true));
            break;
         }
      }
      catch (IOException e)
      {
         LOG.warn("SETUP of {} failed", request.uri(), e);
         return response(RtspResponseStatuses.INTERNAL_SERVER_ERROR);
      }
      if (existing == null)
      {
         sessions.put(session.id, session);
         own.add(session.id);
      }
      LOG.debug("SETUP {} track {} in session {}: {}", path, track, session.id, answer);
      FullHttpResponse response = withSession(response(RtspResponseStatuses.OK), session);
      response.headers().set(RtspHeaderNames.TRANSPORT, answer + ";ssrc=" + session.ssrc(track));
      return response;
   }

   /**
    * The group of a path: 239.255.x.n, x being the last byte of this server's address and n the
    * path's place among those served.
    */
   private synchronized String multicastGroup(String path)
   {
      byte[] bytes = address.getAddress();
      return String.format("239.255.%d.%d", bytes[bytes.length - 1] & 0xff, new ArrayList<>(paths.keySet()).indexOf(path) + 1);
   }

   private boolean authorized(FullHttpRequest request)
   {
      String name = user;
      String secret = password == null ? "" : password;
      if (name == null)
      {
         return true;
      }
      String authorization = request.headers().get(RtspHeaderNames.AUTHORIZATION, "").trim();
      String scheme = authorization.split("\\s+", 2)[0];
      String credentials = authorization.substring(scheme.length()).trim();
      if (scheme.equalsIgnoreCase("Basic"))
      {
         try
         {
            return new String(BaseEncoding.base64().decode(credentials), StandardCharsets.UTF_8).equals(name + ":" + secret);
         }
         catch (IllegalArgumentException e)
         {
            return false;
         }
      }
      if (!scheme.equalsIgnoreCase("Digest"))
      {
         return false;
      }
      Map<String, String> digest = new HashMap<>();
      Matcher matcher = PARAMETER.matcher(credentials);
      while (matcher.find())
      {
         digest.put(matcher.group(1).toLowerCase(), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
      }
      if (!name.equals(digest.get("username")) || !nonce.equals(digest.get("nonce")) || !REALM.equals(digest.get("realm"))
          || !request.uri().equals(digest.get("uri")))
      {
         return false;
      }
      String ha1 = md5(name + ":" + REALM + ":" + secret);
      String ha2 = md5(request.method().name() + ":" + digest.get("uri"));
      String expected = digest.containsKey("qop")
            ? md5(ha1 + ":" + nonce + ":" + digest.get("nc") + ":" + digest.get("cnonce") + ":" + digest.get("qop") + ":" + ha2)
            : md5(ha1 + ":" + nonce + ":" + ha2);
      return expected.equals(digest.get("response"));
   }

   private static String md5(String text)
   {
      try
      {
         return BaseEncoding.base16().lowerCase().encode(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new IllegalStateException(e);
      }
   }

   private static String randomHex(int bytes)
   {
      byte[] random = new byte[bytes];
      RANDOM.nextBytes(random);
      return BaseEncoding.base16().encode(random);
   }

   private static FullHttpResponse response(HttpResponseStatus status)
   {
      return new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, status);
   }

   private static FullHttpResponse withSession(FullHttpResponse response, RtpSession session)
   {
      response.headers().set(RtspHeaderNames.SESSION, session.id + ";timeout=" + SESSION_TIMEOUT_SECONDS);
      return response;
   }

   /**
    * One RTSP connection: answers its requests and ends its sessions when it closes.
    */
   private final class Handler extends SimpleChannelInboundHandler<FullHttpRequest>
   {
      private final Set<String> own = new HashSet<>();

      @Override
      protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request)
      {
         FullHttpResponse response = answer(ctx.channel(), request, own);
         response.headers().set(RtspHeaderNames.CSEQ, request.headers().get(RtspHeaderNames.CSEQ, "0"));
         response.headers().setInt(RtspHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
         LOG.debug("{} {} -> {}", request.method(), request.uri(), response.status());
         ctx.writeAndFlush(response);
      }

      @Override
      public void channelInactive(ChannelHandlerContext ctx)
      {
         own.forEach(id -> Optional.ofNullable(sessions.remove(id)).ifPresent(RtpSession::close));
         own.clear();
      }

      @Override
      public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
      {
         LOG.debug("Closing RTSP connection from {}", ctx.channel().remoteAddress(), cause);
         ctx.close();
      }
   }
}
