// Stand-in for a camera's RTP streaming: one RTSP session of the RTSP stand-in server, playing the sample clip.
package stubs.device.rtsp;

import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.RateController;
import com.meldavik.stargate.media.pipeline.transmission.JavkitDemuxSource;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jcodec.codecs.h264.H264Utils;
import org.joda.time.DateTime;

/**
 * The tracks a client set up on one path, and, once it plays, the clip read in real time and in a
 * loop (a demuxer paced by a rate controller) and sent as RTP on each track's transport.
 */
final class RtpSession
{
   static final int VIDEO = 1;
   static final int AUDIO = 2;

   final String id;
   final String path;
   /** by track number: 1 video, 2 audio */
   private final Map<Integer, RtpTrack> tracks = new TreeMap<>();
   private JavkitDemuxSource demux;
   private Pipeline pipeline;
   /** null for live video; else the recording time the next frame stands for, as ONVIF replay sends it */
   private volatile Replay replay;

   RtpSession(String id, String path)
   {
      this.id = id;
      this.path = path;
   }

   synchronized void addTrack(int track, RtpOutput output)
   {
      RtpTrack replaced = tracks.put(track, new RtpTrack(track == VIDEO, output));
      if (replaced != null)
      {
         replaced.output.close();
      }
   }

   /**
    * @return the track's SSRC as the Transport header gives it
    */
   synchronized String ssrc(int track)
   {
      return String.format("%08X", tracks.get(track).ssrc);
   }

   /**
    * Starts sending, unless it already does.
    *
    * @param extraNalUnits the NAL units to send with each video frame
    * @return the RTP-Info header: each track's first sequence number and timestamp
    */
   synchronized String play(Supplier<List<byte[]>> extraNalUnits, URI base)
   {
      if (demux == null)
      {
         SampleClip clip = SampleClip.get();
         Map<Integer, RtpTrack> byClipTrack = new HashMap<>();
         tracks.forEach((number, track) -> byClipTrack.put(number == VIDEO ? clip.videoTrack : clip.audioTrack, track));
         Sink sender = new Sink()
         {
            @Override
            public boolean writeBuffer(WrappedBuffer buffer)
            {
               RtpTrack track = byClipTrack.get((int) buffer.getChannel());
               Replay at = replay;
               if (track != null && (at == null || !at.ended))
               {
                  track.send(buffer, track.video ? extraNalUnits.get() : List.of(), at == null ? null : at.timeOf(buffer.getMediaTimeMicros()));
               }
               return true;
            }

            @Override
            public void stop()
            {
            }
         };
         demux = clip.open();
         RateController rate = new RateController();
         Pipeline.Builder builder = Pipeline.builder();
         byClipTrack.keySet().stream().filter(t -> t >= 0).forEach(t -> builder.source(demux.getTrackSource(t)).transform(rate).sink(sender));
         pipeline = builder.build();
         pipeline.start();
         demux.start();
      }
      return tracks.entrySet().stream()
                   .map(e -> String.format("url=%s/trackID=%d;seq=%d;rtptime=%d", base, e.getKey(), e.getValue().sequence & 0xFFFF,
                                           e.getValue().timestampBase))
                   .collect(Collectors.joining(","));
   }

   /**
    * Plays as ONVIF replay from now on: each packet carries the RTP header extension 0xABAC with
    * the recording time of its frame, from start on, going back in time for a negative scale; the
    * frame at or past end is marked as the last one, and none follow it.
    */
   void replayFrom(long startMillis, long endMillis, double scale)
   {
      replay = new Replay(startMillis, endMillis, scale);
   }

   /**
    * Stops sending until the next PLAY; a replay then goes on from the time it reached.
    */
   synchronized void pause()
   {
      Replay at = replay;
      if (at != null)
      {
         replay = new Replay(at.lastMillis, at.endMillis, at.scale);
      }
      if (demux != null)
      {
         demux.stop();
         pipeline.stop();
         demux = null;
      }
   }

   synchronized void close()
   {
      if (demux != null)
      {
         demux.stop();
         pipeline.stop();
      }
      tracks.values().forEach(track -> track.output.close());
   }

   /**
    * Where a replay stands: the recording time of the first frame sent after it began, the media
    * time of that frame, and whether the end was reached.
    */
   private static final class Replay
   {
      final long startMillis;
      final long endMillis;
      final double scale;
      long anchorMicros = -1;
      volatile long lastMillis;
      volatile boolean ended;

      Replay(long startMillis, long endMillis, double scale)
      {
         this.startMillis = startMillis;
         this.endMillis = endMillis;
         this.scale = scale;
         this.lastMillis = startMillis;
      }

      /**
       * @return the recording time of a frame (Unix milliseconds), and 1 where it is the last, else 0
       */
      synchronized long[] timeOf(long mediaMicros)
      {
         if (anchorMicros < 0)
         {
            anchorMicros = mediaMicros;
         }
         lastMillis = startMillis + (long) (scale * (mediaMicros - anchorMicros) / 1000);
         ended = scale > 0 ? lastMillis >= endMillis : lastMillis <= endMillis;
         return new long[] {lastMillis, ended ? 1 : 0};
      }
   }

   /**
    * One track's RTP stream: H.264 per RFC 6184 (single NAL unit packets, FU-A for those too
    * large), or audio as it comes; each with a sender report about once a second.
    */
   private static final class RtpTrack
   {
      private static final int MAX_PAYLOAD = 1400;
      private static final int FU_A = 28;
      private static final int SEI = 6;
      private static final long REPORT_INTERVAL_MILLIS = 1000;
      /** Seconds from the NTP epoch (1900) to the Unix epoch (1970). */
      private static final long NTP_TO_UNIX_SECONDS = 2_208_988_800L;
      private static final SecureRandom RANDOM = new SecureRandom();

      final boolean video;
      final RtpOutput output;
      final int ssrc = RANDOM.nextInt();
      final long timestampBase = RANDOM.nextInt() & 0xFFFFFFFFL;
      private final int payloadType;
      private final int clockRate;
      volatile int sequence = RANDOM.nextInt(0x10000);
      private long packets;
      private long octets;
      private long lastReportMillis = Long.MIN_VALUE;
      /** the recording time of the frame being sent and whether it is the last, or null for live video */
      private long[] replayTime;

      RtpTrack(boolean video, RtpOutput output)
      {
         this.video = video;
         this.output = output;
         this.payloadType = video ? SampleClip.VIDEO_PAYLOAD_TYPE : SampleClip.AUDIO_PAYLOAD_TYPE;
         this.clockRate = video ? SampleClip.VIDEO_CLOCK_RATE : SampleClip.get().audioRate;
      }

      /**
       * Sends one frame as it comes from the rate controller (video in Annex B), with the
       * extra NAL units in place of the clip's SEI units, before its first slice.
       */
      void send(WrappedBuffer frame, List<byte[]> extraNalUnits, long[] replayTime)
      {
         this.replayTime = replayTime;
         long timestamp = (timestampBase + frame.getMediaTimeMicros() * clockRate / 1_000_000) & 0xFFFFFFFFL;
         DateTime time = frame.getTimeReferenceOpt().orElseGet(DateTime::now);
         if (time.getMillis() - lastReportMillis >= REPORT_INTERVAL_MILLIS)
         {
            output.send(senderReport(time, timestamp), true);
            lastReportMillis = time.getMillis();
         }
         ByteBuf data = frame.getBufferForRead();
         if (!video)
         {
            // One byte a sample (PCMU), so a split packet's timestamp moves on by its offset.
            for (int offset = 0; offset < data.readableBytes(); offset += MAX_PAYLOAD)
            {
               packet(data.slice(offset, Math.min(MAX_PAYLOAD, data.readableBytes() - offset)), timestamp + offset,
                      offset + MAX_PAYLOAD >= data.readableBytes());
            }
            return;
         }
         List<ByteBuffer> units = new ArrayList<>(H264Utils.splitFrame(data.nioBuffer()));
         // The clip's own SEI (its encoder's note) is left out: SEI units are the device's to send.
         units.removeIf(nal -> (nal.get(nal.position()) & 0x1F) == SEI);
         int firstSlice = 0;
         while (firstSlice < units.size() && !isSlice(units.get(firstSlice)))
         {
            firstSlice++;
         }
         for (int i = extraNalUnits.size() - 1; i >= 0; i--)
         {
            units.add(firstSlice, ByteBuffer.wrap(extraNalUnits.get(i)));
         }
         for (int i = 0; i < units.size(); i++)
         {
            nalUnit(units.get(i), timestamp, i == units.size() - 1);
         }
      }

      private static boolean isSlice(ByteBuffer nal)
      {
         int type = nal.get(nal.position()) & 0x1F;
         return type >= 1 && type <= 5;
      }

      private void nalUnit(ByteBuffer nal, long timestamp, boolean last)
      {
         if (nal.remaining() <= MAX_PAYLOAD)
         {
            packet(Unpooled.wrappedBuffer(nal), timestamp, last);
            return;
         }
         byte header = nal.get();
         boolean start = true;
         while (nal.hasRemaining())
         {
            int length = Math.min(MAX_PAYLOAD - 2, nal.remaining());
            boolean end = length == nal.remaining();
            ByteBuffer part = nal.slice();
            part.limit(length);
            nal.position(nal.position() + length);
            byte indicator = (byte) ((header & 0xE0) | FU_A);
            byte fuHeader = (byte) ((start ? 0x80 : 0) | (end ? 0x40 : 0) | (header & 0x1F));
            packet(Unpooled.wrappedBuffer(Unpooled.wrappedBuffer(new byte[] {indicator, fuHeader}), Unpooled.wrappedBuffer(part)),
                   timestamp, last && end);
            start = false;
         }
      }

      /**
       * @param marker whether this is the last packet of the frame (the RTP marker bit of video)
       */
      private void packet(ByteBuf payload, long timestamp, boolean marker)
      {
         int length = payload.readableBytes();
         ByteBuf packet = Unpooled.buffer(28 + length)
               .writeByte(replayTime == null ? 0x80 : 0x90)
               .writeByte((marker && video ? 0x80 : 0) | payloadType)
               .writeShort(sequence)
               .writeInt((int) timestamp)
               .writeInt(ssrc);
         if (replayTime != null)
         {
            // ONVIF streaming specification 6.3: NTP time, then C E D T flags (E on the last packet of the last frame).
            packet.writeShort(0xABAC).writeShort(3)
                  .writeInt((int) (replayTime[0] / 1000 + NTP_TO_UNIX_SECONDS))
                  .writeInt((int) ((((replayTime[0] % 1000) << 32) + 999) / 1000))
                  .writeByte(replayTime[1] == 1 && marker ? 0x40 : 0).writeByte(0).writeShort(0);
         }
         packet.writeBytes(payload);
         sequence = (sequence + 1) & 0xFFFF;
         packets++;
         octets += length;
         output.send(packet, false);
      }

      /**
       * An RTCP sender report (RFC 3550 section 6.4.1): this wall-clock time is this RTP time.
       */
      private ByteBuf senderReport(DateTime time, long timestamp)
      {
         long millis = time.getMillis();
         return Unpooled.buffer(28)
                        .writeByte(0x80)
                        .writeByte(200)
                        .writeShort(6)
                        .writeInt(ssrc)
                        .writeInt((int) (millis / 1000 + NTP_TO_UNIX_SECONDS))
                        .writeInt((int) (((millis % 1000) << 32) / 1000))
                        .writeInt((int) timestamp)
                        .writeInt((int) packets)
                        .writeInt((int) octets);
      }
   }
}
