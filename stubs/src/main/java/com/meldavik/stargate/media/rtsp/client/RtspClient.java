// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp.client), written from its callers.
package com.meldavik.stargate.media.rtsp.client;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspRequestBuilder;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.client.InterleavedFrameDecoder.InterleavedFrame;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.rtsp.RtspDecoder;
import io.netty.handler.codec.rtsp.RtspEncoder;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An RTSP 1.0 client connection (RFC 2326) over Netty's RTSP codec. Requests are matched to their
 * answers by CSeq; 401 challenges are answered with Basic or Digest credentials, given as
 * arguments or in the URL's user info. Interleaved blocks go to the {@link RtspInterleavedPipelineAdapter}
 * on a thread of their own, so consumers never hold up the connection. Requests the server sends
 * (OPTIONS, GET_PARAMETER, ANNOUNCE) are answered.
 */
public class RtspClient
{
   private static final Logger LOG = LoggerFactory.getLogger(RtspClient.class);
   private static final int DEFAULT_PORT = 554;
   private static final long REQUEST_TIMEOUT_SECONDS = 10;
   private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
   private static final int MAX_MESSAGE_LENGTH = 1 << 20;
   private static final EventLoopGroup EVENT_LOOP = new NioEventLoopGroup(0, new DefaultThreadFactory("rtsp-client", true));

   private final URI uri;
   private final Optional<RtspAuthenticator> authenticator;
   private final boolean tcpKeepAlive;
   private final AtomicInteger cseq = new AtomicInteger();
   private final Map<Integer, CompletableFuture<RtspResponse>> pending = new ConcurrentHashMap<>();
   private final RtspInterleavedPipelineAdapter interleavedAdapter = new RtspInterleavedPipelineAdapter();
   private final ExecutorService delivery;
   private volatile Channel channel;

   /**
    * Credentials, if any, come from the URL's user info ({@code rtsp://user:password@host/...}).
    */
   public RtspClient(URI uri)
   {
      this(uri, null, null, true);
   }

   /**
    * @param user null to take the credentials from the URL's user info, if it has any
    */
   public RtspClient(URI uri, String user, String password, boolean tcpKeepAlive)
   {
      this.uri = withoutUserInfo(uri);
      String name = user != null ? user : userInfoPart(uri, 0);
      String secret = user != null ? password : userInfoPart(uri, 1);
      this.authenticator = name == null ? Optional.empty() : Optional.of(new RtspAuthenticator(name, secret));
      this.tcpKeepAlive = tcpKeepAlive;
      this.delivery = Executors.newSingleThreadExecutor(new DefaultThreadFactory("rtsp-interleaved", true));
   }

   /**
    * Connects to the server, or connects again after the connection was lost.
    *
    * @throws RtspClientException if the server cannot be reached
    */
   public synchronized void inititialize()
   {
      if (isConnected())
      {
         return;
      }
      Bootstrap bootstrap = new Bootstrap()
            .group(EVENT_LOOP)
            .channel(NioSocketChannel.class)
            .option(ChannelOption.SO_KEEPALIVE, tcpKeepAlive)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS)
            .handler(new ChannelInitializer<SocketChannel>()
            {
               @Override
               protected void initChannel(SocketChannel ch)
               {
                  ch.pipeline().addLast(new InterleavedFrameDecoder(),
                                        new RtspDecoder(),
                                        new HttpObjectAggregator(MAX_MESSAGE_LENGTH),
                                        new RtspEncoder(),
                                        new ResponseHandler());
               }
            });
      ChannelFuture connect = bootstrap.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT)
                                       .awaitUninterruptibly();
      if (!connect.isSuccess())
      {
         throw new RtspClientException("Cannot connect to " + uri, connect.cause());
      }
      channel = connect.channel();
      LOG.debug("Connected to {}", uri);
   }

   public boolean isConnected()
   {
      Channel ch = channel;
      return ch != null && ch.isActive();
   }

   public RtspInterleavedPipelineAdapter getInterleavedAdapter()
   {
      return interleavedAdapter;
   }

   public RtspResponse describe(URI target)
   {
      return sendRequest(new RtspRequestBuilder(RtspMethods.DESCRIBE, target).header("Accept", "application/sdp").build());
   }

   /**
    * Sends a request and waits for its answer, answering one authentication challenge on the way.
    *
    * @return the answer, whose status is below 400
    * @throws RtspClientException on an error status, a lost connection or no answer in time
    */
   public RtspResponse sendRequest(RtspRequest request)
   {
      RtspResponse response = await(send(request), request);
      if (response.status().code() == RtspResponseStatuses.UNAUTHORIZED.code()
          && authenticator.isPresent()
          && authenticator.get().challenge(response.getHeaders(RtspHeaderNames.WWW_AUTHENTICATE)))
      {
         response = await(send(request), request);
      }
      if (response.status().code() >= 400)
      {
         throw new RtspClientException(response.status(), String.format("%s answered %s", request, response.status()));
      }
      return response;
   }

   /**
    * Sends a request without waiting. The future fails if no answer comes within the timeout.
    */
   public CompletableFuture<RtspResponse> asyncRequest(RtspRequest request, long timeout, TimeUnit unit)
   {
      return send(request).orTimeout(timeout, unit);
   }

   /**
    * Closes the connection; requests still waiting fail.
    */
   public void close()
   {
      Channel ch = channel;
      if (ch != null)
      {
         ch.close().awaitUninterruptibly();
      }
      delivery.shutdown();
   }

   private CompletableFuture<RtspResponse> send(RtspRequest request)
   {
      Channel ch = channel;
      if (ch == null || !ch.isActive())
      {
         return CompletableFuture.failedFuture(new RtspClientException("Not connected to " + uri));
      }
      int sequence = cseq.incrementAndGet();
      String requestUri = withoutUserInfo(request.getUri()).toString();
      FullHttpRequest message = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0,
                                                           request.getMethod(),
                                                           requestUri,
                                                           Unpooled.copiedBuffer(request.getContent().orElse(""), StandardCharsets.UTF_8));
      message.headers().set(request.getHeaders());
      message.headers().set(RtspHeaderNames.CSEQ, sequence);
      message.headers().set(RtspHeaderNames.CONTENT_LENGTH, message.content().readableBytes());
      authenticator.flatMap(a -> a.authorization(request.getMethod().name(), requestUri))
                   .ifPresent(value -> message.headers().set(RtspHeaderNames.AUTHORIZATION, value));

      CompletableFuture<RtspResponse> answer = new CompletableFuture<>();
      pending.put(sequence, answer);
      answer.whenComplete((r, e) -> pending.remove(sequence));
      ch.writeAndFlush(message).addListener(written -> {
         if (!written.isSuccess())
         {
            answer.completeExceptionally(new RtspClientException("Cannot send " + request, written.cause()));
         }
      });
      LOG.debug("Sent {} (CSeq {})", request, sequence);
      return answer;
   }

   private static RtspResponse await(CompletableFuture<RtspResponse> answer, RtspRequest request)
   {
      try
      {
         return answer.get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      }
      catch (TimeoutException e)
      {
         answer.cancel(false);
         throw new RtspClientException("No answer to " + request, e);
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
         throw new RtspClientException("Interrupted waiting for " + request, e);
      }
      catch (ExecutionException e)
      {
         if (e.getCause() instanceof RtspClientException)
         {
            throw (RtspClientException) e.getCause();
         }
         throw new RtspClientException(request + " failed", e.getCause());
      }
   }

   private static URI withoutUserInfo(URI uri)
   {
      if (uri.getRawUserInfo() == null)
      {
         return uri;
      }
      try
      {
         return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
      }
      catch (URISyntaxException e)
      {
         throw new IllegalArgumentException(e);
      }
   }

   private static String userInfoPart(URI uri, int index)
   {
      String userInfo = uri.getUserInfo();
      if (userInfo == null)
      {
         return null;
      }
      String[] parts = userInfo.split(":", 2);
      return index < parts.length ? parts[index] : "";
   }

   private final class ResponseHandler extends SimpleChannelInboundHandler<Object>
   {
      @Override
      protected void channelRead0(ChannelHandlerContext ctx, Object message)
      {
         if (message instanceof InterleavedFrame)
         {
            InterleavedFrame frame = (InterleavedFrame) message;
            byte[] data = ByteBufUtil.getBytes(frame.content());
            DateTime arrival = DateTime.now(DateTimeZone.UTC);
            delivery.execute(() -> interleavedAdapter.deliver(frame.channel, data, arrival));
         }
         else if (message instanceof FullHttpResponse)
         {
            FullHttpResponse response = (FullHttpResponse) message;
            Integer sequence = response.headers().getInt(RtspHeaderNames.CSEQ);
            CompletableFuture<RtspResponse> answer = sequence == null ? null : pending.get(sequence);
            if (answer == null)
            {
               LOG.debug("Dropped answer {} with no request waiting (CSeq {})", response.status(), sequence);
               return;
            }
            answer.complete(new RtspResponse(response.status(), response.headers().copy(), ByteBufUtil.getBytes(response.content())));
         }
         else if (message instanceof FullHttpRequest)
         {
            answerServerRequest(ctx, (FullHttpRequest) message);
         }
      }

      private void answerServerRequest(ChannelHandlerContext ctx, FullHttpRequest request)
      {
         String method = request.method().name();
         boolean known = method.equals(RtspMethods.OPTIONS.name())
                         || method.equals(RtspMethods.GET_PARAMETER.name())
                         || method.equals(RtspMethods.ANNOUNCE.name());
         FullHttpResponse answer = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0,
                                                               known ? RtspResponseStatuses.OK : RtspResponseStatuses.NOT_IMPLEMENTED);
         answer.headers().set(RtspHeaderNames.CSEQ, request.headers().get(RtspHeaderNames.CSEQ, "0"));
         answer.headers().set(RtspHeaderNames.CONTENT_LENGTH, 0);
         if (method.equals(RtspMethods.OPTIONS.name()))
         {
            answer.headers().set(RtspHeaderNames.PUBLIC, "OPTIONS, GET_PARAMETER, ANNOUNCE");
         }
         LOG.debug("Answered server request {} with {}", method, answer.status());
         ctx.writeAndFlush(answer);
      }

      @Override
      public void channelInactive(ChannelHandlerContext ctx)
      {
         LOG.debug("Connection to {} closed", uri);
         pending.values().forEach(answer -> answer.completeExceptionally(new RtspClientException("Connection to " + uri + " closed")));
      }

      @Override
      public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
      {
         LOG.warn("Closing connection to {}", uri, cause);
         ctx.close();
      }
   }
}
