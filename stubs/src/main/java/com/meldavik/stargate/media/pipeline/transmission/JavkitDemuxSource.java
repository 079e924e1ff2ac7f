// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline.transmission), written from its callers.
package com.meldavik.stargate.media.pipeline.transmission;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;
import com.google.common.net.MediaType;
import com.meldavik.javkit.StreamInfo;
import com.meldavik.javkit.StreamType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.mpeg4.mp4.EsdsBox;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.boxes.SampleSizesBox;
import org.jcodec.containers.mp4.boxes.TrakBox;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays the video and audio tracks of an MP4 or QuickTime file (demuxed by jcodec) into one Source
 * per track. Each buffer is one frame as the container stores it, with its media time; H.264 comes
 * as an Annex-B byte stream with the SPS and PPS before each IDR frame. One reader thread hands out
 * the frames of all tracks in media-time order, as fast as the sinks take them (a RateController
 * downstream paces it), and plays the file in a loop, the media time going on across loops.
 */
public class JavkitDemuxSource
{
   private static final Logger LOG = LoggerFactory.getLogger(JavkitDemuxSource.class);

   private static final ImmutableMap<String, MediaType> FORMATS = ImmutableMap.<String, MediaType>builder()
         .put("avc1", MediaTypes.H264)
         .put("mp4v", MediaTypes.MPEG4)
         .put("jpeg", MediaTypes.MJPEG)
         .put("ulaw", MediaTypes.PCMU)
         .put("alaw", MediaTypes.PCMA)
         .put("twos", MediaTypes.L16)
         .put("mp4a", MediaTypes.AAC)
         .build();

   private final String source;
   private final SeekableByteChannel channel;
   private final ImmutableList<AbstractMP4DemuxerTrack> tracks;
   private final ImmutableList<TrackSource> trackSources;
   private Thread reader;

   public JavkitDemuxSource(String source) throws IOException
   {
      this.source = source;
      this.channel = NIOUtils.readableChannel(new File(source));
      try
      {
         this.tracks = MP4Demuxer.createMP4Demuxer(channel).getTracks().stream()
               .filter(t -> t.getType() == MP4TrackType.VIDEO || t.getType() == MP4TrackType.SOUND)
               .collect(toImmutableList());
      }
      catch (IOException | RuntimeException e)
      {
         channel.close();
         throw e;
      }
      this.trackSources = tracks.stream().map(t -> new TrackSource()).collect(toImmutableList());
   }

   public int getTrackCount()
   {
      return tracks.size();
   }

   public StreamInfo getTrackInfo(int track)
   {
      AbstractMP4DemuxerTrack t = tracks.get(track);
      AudioCodecMeta audio = t.getMeta().getAudioCodecMeta();
      return new StreamInfo(t.getType() == MP4TrackType.VIDEO ? StreamType.STREAM_TYPE_VIDEO : StreamType.STREAM_TYPE_AUDIO,
            t.getFourcc(), audio == null ? 0 : audio.getChannelCount(), audio == null ? 0 : audio.getSampleRate());
   }

   /**
    * @return the track's encoding as an RTP media type; subtype "unknown" for one not known here
    */
   public MediaType getFormat(int track)
   {
      AbstractMP4DemuxerTrack t = tracks.get(track);
      return FORMATS.getOrDefault(t.getFourcc(), MediaType.create(t.getType() == MP4TrackType.VIDEO ? "video" : "audio", "unknown"));
   }

   /**
    * @return the SDP fmtp parameters of a video track (RFC 6184 for H.264, RFC 6416 for MPEG-4),
    *         built from the decoder configuration in the file; null for other tracks
    */
   public String getFmtpLine(int track)
   {
      AbstractMP4DemuxerTrack t = tracks.get(track);
      MediaType format = getFormat(track);
      // MPEG-4 keeps its decoder configuration in the sample entry's elementary stream descriptor.
      EsdsBox esds = format.equals(MediaTypes.MPEG4) ? NodeBox.findFirst(t.getSampleEntries()[0], EsdsBox.class, "esds") : null;
      ByteBuffer config = esds != null ? esds.getStreamInfo() : t.getMeta().getCodecPrivate();
      if (config == null)
      {
         return null;
      }
      if (format.equals(MediaTypes.H264))
      {
         ByteBuffer sps = null;
         StringBuilder sets = new StringBuilder();
         for (ByteBuffer nal : H264Utils.splitFrame(config.duplicate()))
         {
            int type = nal.get(nal.position()) & 0x1f;
            if (type == 7 && sps == null)
            {
               sps = nal;
            }
            if (type == 7 || type == 8)
            {
               sets.append(sets.length() == 0 ? "" : ",").append(BaseEncoding.base64().encode(NIOUtils.toArray(nal)));
            }
         }
         return sps == null ? null : String.format("packetization-mode=1;profile-level-id=%02x%02x%02x;sprop-parameter-sets=%s",
               sps.get(sps.position() + 1), sps.get(sps.position() + 2), sps.get(sps.position() + 3), sets);
      }
      if (format.equals(MediaTypes.MPEG4))
      {
         byte[] bytes = NIOUtils.toArray(config.duplicate());
         // The profile and level sit in the visual object sequence header (start code 000001B0).
         int profileLevel = 1;
         for (int i = 0; i + 4 < bytes.length; i++)
         {
            if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1 && (bytes[i + 3] & 0xff) == 0xb0)
            {
               profileLevel = bytes[i + 4] & 0xff;
            }
         }
         return "profile-level-id=" + profileLevel + ";config=" + BaseEncoding.base16().encode(bytes);
      }
      return null;
   }

   /**
    * @return the track's average bit rate in bit/s, from its sample sizes and duration
    */
   public int getTrackBitrate(int track)
   {
      TrakBox trak = tracks.get(track).getBox();
      SampleSizesBox sizes = NodeBox.findDeep(trak, SampleSizesBox.class, "stsz")[0];
      long bytes = sizes.getDefaultSize() != 0 ? (long) sizes.getDefaultSize() * sizes.getCount()
            : Arrays.stream(sizes.getSizes()).asLongStream().sum();
      double seconds = (double) trak.getMediaDuration() / trak.getTimescale();
      return seconds > 0 ? (int) (bytes * 8 / seconds) : 0;
   }

   public Source getTrackSource(int track)
   {
      return trackSources.get(track);
   }

   public synchronized void start()
   {
      if (reader == null)
      {
         reader = new Thread(this::readLoop, "demux " + new File(source).getName());
         reader.setDaemon(true);
         reader.start();
      }
   }

   public synchronized void stop()
   {
      if (reader != null)
      {
         reader.interrupt();
         reader = null;
      }
   }

   private void readLoop()
   {
      Packet[] next = new Packet[tracks.size()];
      long loopOffset = 0;
      long loopLength = 0;
      try
      {
         while (!Thread.currentThread().isInterrupted())
         {
            int first = -1;
            for (int i = 0; i < tracks.size(); i++)
            {
               if (next[i] == null)
               {
                  next[i] = tracks.get(i).nextFrame();
               }
               if (next[i] != null && (first < 0 || micros(next[i]) < micros(next[first])))
               {
                  first = i;
               }
            }
            if (first < 0)
            {
               // Every track has ended: play the file again, later in media time by its length.
               if (loopLength == 0)
               {
                  LOG.warn("{} holds no frames", source);
                  return;
               }
               for (AbstractMP4DemuxerTrack track : tracks)
               {
                  track.gotoFrame(0);
               }
               loopOffset += loopLength;
               continue;
            }
            Packet packet = next[first];
            next[first] = null;
            loopLength = Math.max(loopLength, micros(packet) + packet.getDuration() * 1_000_000 / packet.getTimescale());
            WrappedBuffer buffer = new WrappedBuffer(Unpooled.wrappedBuffer(packet.getData()));
            buffer.setChannel((byte) first);
            buffer.setMediaTimeMicros(loopOffset + micros(packet));
            trackSources.get(first).pushBuffer(buffer);
         }
      }
      catch (IOException | RuntimeException e)
      {
         if (!Thread.currentThread().isInterrupted())
         {
            LOG.warn("Reading {} failed", source, e);
         }
      }
      finally
      {
         NIOUtils.closeQuietly(channel);
      }
   }

   private static long micros(Packet packet)
   {
      return packet.getPts() * 1_000_000 / packet.getTimescale();
   }

   /**
    * The Source of one track; the reader thread pushes into it, so starting and stopping it do
    * nothing of their own.
    */
   private static final class TrackSource extends AbstractSource
   {
      @Override
      protected boolean pushBuffer(WrappedBuffer buffer)
      {
         return super.pushBuffer(buffer);
      }

      @Override
      public void start()
      {
      }

      @Override
      public void stop()
      {
      }
   }
}
