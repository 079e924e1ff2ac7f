// Stand-in for a camera's encoder: the sample clip that the RTSP stand-in server plays, read once.
package stubs.device.rtsp;

import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.transmission.JavkitDemuxSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The sample clip (the stubs resource media/sample.mov, copied to a file for the demuxer): which
 * of its tracks are the H.264 video and the PCMU audio, and what a session description says of
 * them.
 */
final class SampleClip
{
   static final int VIDEO_PAYLOAD_TYPE = 96;
   static final int VIDEO_CLOCK_RATE = 90000;
   /** PCMU, a static payload type (RFC 3551). */
   static final int AUDIO_PAYLOAD_TYPE = 0;

   private static final String RESOURCE = "/media/sample.mov";
   private static SampleClip clip;

   final String file;
   final int videoTrack;
   /** -1 where the clip has no PCMU track */
   final int audioTrack;
   /** the fmtp parameters of the video, with its sprop-parameter-sets */
   final String fmtp;
   final int audioRate;

   private SampleClip(String file, int videoTrack, int audioTrack, String fmtp, int audioRate)
   {
      this.file = file;
      this.videoTrack = videoTrack;
      this.audioTrack = audioTrack;
      this.fmtp = fmtp;
      this.audioRate = audioRate;
   }

   static synchronized SampleClip get()
   {
      if (clip == null)
      {
         // The clip is read once and kept for the process, so every session streams the same
         // recorded frames, while a camera's encoder encodes what it sees live.
         clip = read();
      }
      return clip;
   }

   /**
    * @return a new demuxer of the clip, not started
    */
   JavkitDemuxSource open()
   {
      try
      {
         return new JavkitDemuxSource(file);
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
   }

   private static SampleClip read()
   {
      try (InputStream in = SampleClip.class.getResourceAsStream(RESOURCE))
      {
         if (in == null)
         {
            throw new IOException(RESOURCE + " is not on the class path");
         }
         Path file = Files.createTempFile("sample", ".mov");
         file.toFile().deleteOnExit();
         Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
         JavkitDemuxSource demux = new JavkitDemuxSource(file.toString());
         int video = -1;
         int audio = -1;
         for (int i = 0; i < demux.getTrackCount(); i++)
         {
            if (video < 0 && demux.getFormat(i).equals(MediaTypes.H264))
            {
               video = i;
            }
            if (audio < 0 && demux.getFormat(i).equals(MediaTypes.PCMU))
            {
               audio = i;
            }
         }
         if (video < 0)
         {
            throw new IOException(RESOURCE + " holds no H.264 track");
         }
         SampleClip read = new SampleClip(file.toString(), video, audio, demux.getFmtpLine(video),
                                          audio < 0 ? 8000 : demux.getTrackInfo(audio).getAudioSampleRate());
         // The demuxer closes its file when its reader ends.
         demux.start();
         demux.stop();
         return read;
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
   }
}
