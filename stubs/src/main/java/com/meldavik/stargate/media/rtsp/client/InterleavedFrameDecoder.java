// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp.client), written from its callers.
package com.meldavik.stargate.media.rtsp.client;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Splits what arrives on an RTSP connection into $-framed interleaved blocks and whole RTSP
 * messages. Blocks go on as {@link InterleavedFrame}s; each message goes on as one buffer holding
 * its head and body, for the RTSP decoder behind this one.
 */
final class InterleavedFrameDecoder extends ByteToMessageDecoder
{
   private static final byte[] END_OF_HEAD = {'\r', '\n', '\r', '\n'};

   static final class InterleavedFrame extends DefaultByteBufHolder
   {
      final int channel;

      InterleavedFrame(int channel, ByteBuf data)
      {
         super(data);
         this.channel = channel;
      }
   }

   @Override
   protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
   {
      while (in.isReadable())
      {
         int start = in.readerIndex();
         if (in.getByte(start) == '$')
         {
            if (in.readableBytes() < 4)
            {
               return;
            }
            int length = in.getUnsignedShort(start + 2);
            if (in.readableBytes() < 4 + length)
            {
               return;
            }
            int channel = in.getUnsignedByte(start + 1);
            in.skipBytes(4);
            out.add(new InterleavedFrame(channel, in.readRetainedSlice(length)));
            continue;
         }
         int headEnd = indexOf(in, END_OF_HEAD);
         if (headEnd < 0)
         {
            return;
         }
         int headLength = headEnd + END_OF_HEAD.length - start;
         int total = headLength + contentLength(in.toString(start, headLength, StandardCharsets.ISO_8859_1));
         if (in.readableBytes() < total)
         {
            return;
         }
         out.add(in.readRetainedSlice(total));
      }
   }

   private static int indexOf(ByteBuf in, byte[] pattern)
   {
      for (int i = in.readerIndex(); i <= in.writerIndex() - pattern.length; i++)
      {
         boolean match = true;
         for (int j = 0; j < pattern.length && match; j++)
         {
            match = in.getByte(i + j) == pattern[j];
         }
         if (match)
         {
            return i;
         }
      }
      return -1;
   }

   private static int contentLength(String head)
   {
      for (String line : head.split("\r\n"))
      {
         int colon = line.indexOf(':');
         if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("content-length"))
         {
            return Integer.parseInt(line.substring(colon + 1).trim());
         }
      }
      return 0;
   }
}
