// Stand-in for the maker's stargate media library (com.meldavik.stargate.media), written from its callers.
package com.meldavik.stargate.media;

import com.google.common.net.MediaType;

/**
 * The media types of the encodings the drivers handle, named as RTP encodings are (RFC 4855).
 * The video ones equal those of the driver API's VideoFormat.
 */
public final class MediaTypes
{
   public static final MediaType H264 = MediaType.create("video", "h264");
   public static final MediaType MPEG4 = MediaType.create("video", "mp4v-es");
   public static final MediaType MJPEG = MediaType.create("video", "jpeg");
   public static final MediaType PCMU = MediaType.create("audio", "pcmu");
   public static final MediaType PCMA = MediaType.create("audio", "pcma");
   public static final MediaType L16 = MediaType.create("audio", "l16");
   public static final MediaType AAC = MediaType.create("audio", "mpeg4-generic");
   public static final MediaType G726_16 = MediaType.create("audio", "g726-16");

   private MediaTypes()
   {
   }
}
