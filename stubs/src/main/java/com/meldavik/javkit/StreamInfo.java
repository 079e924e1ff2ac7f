// Stand-in for the maker's javkit media library (com.meldavik.javkit), written from its callers.
package com.meldavik.javkit;

import com.google.common.base.MoreObjects;

/**
 * What a container says about one of its streams: its type, its codec and, for audio, its channel
 * count and sample rate (0 for video).
 */
public class StreamInfo
{
   private final StreamType type;
   private final String codec;
   private final int audioChannels;
   private final int audioSampleRate;

   public StreamInfo(StreamType type, String codec, int audioChannels, int audioSampleRate)
   {
      this.type = type;
      this.codec = codec;
      this.audioChannels = audioChannels;
      this.audioSampleRate = audioSampleRate;
   }

   public StreamType getType()
   {
      return type;
   }

   /**
    * @return the codec's four-character code in the container, e.g. "avc1" or "ulaw"
    */
   public String getCodec()
   {
      return codec;
   }

   public int getAudioChannels()
   {
      return audioChannels;
   }

   public int getAudioSampleRate()
   {
      return audioSampleRate;
   }

   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper(this).add("type", type).add("codec", codec)
            .add("audioChannels", audioChannels).add("audioSampleRate", audioSampleRate).toString();
   }
}
