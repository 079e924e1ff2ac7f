// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.util), written from its callers.
package com.meldavik.stargate.media.util;

import com.google.common.base.MoreObjects;
import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * A control URL from a session description: the session's aggregate control or one media track's,
 * with what the description says about that media.
 */
public final class RtspControlUri
{
   public enum ControlType
   {
      /** the aggregate control of the whole session */
      SESSION,
      /** the control of one media stream */
      TRACK
   }

   private final URI controlUri;
   private final Optional<SdpRtpMap> rtpMap;
   private final ControlType controlType;
   private final MediaType mediaType;
   private final Optional<String> fmtp;
   private final Optional<HostAndPort> hostAndPort;

   public RtspControlUri(URI controlUri, Optional<SdpRtpMap> rtpMap, ControlType controlType, MediaType mediaType)
   {
      this(controlUri, rtpMap, controlType, mediaType, Optional.empty(), Optional.empty());
   }

   /**
    * @param fmtp the format parameters of the track's payload type, without the payload type
    * @param hostAndPort the multicast group and port the track is sent to, if it is multicast
    */
   public RtspControlUri(URI controlUri, Optional<SdpRtpMap> rtpMap, ControlType controlType, MediaType mediaType,
                         Optional<String> fmtp, Optional<HostAndPort> hostAndPort)
   {
      this.controlUri = Objects.requireNonNull(controlUri);
      this.rtpMap = rtpMap;
      this.controlType = controlType;
      this.mediaType = mediaType;
      this.fmtp = fmtp;
      this.hostAndPort = hostAndPort;
   }

   public URI getControlUri()
   {
      return controlUri;
   }

   public Optional<SdpRtpMap> getRtpMap()
   {
      return rtpMap;
   }

   public ControlType getControlType()
   {
      return controlType;
   }

   public MediaType getMediaType()
   {
      return mediaType;
   }

   public Optional<String> getFmtp()
   {
      return fmtp;
   }

   public Optional<HostAndPort> getHostAndPortOpt()
   {
      return hostAndPort;
   }

   /**
    * @return this control with the multicast group and port a SETUP settled on
    */
   public RtspControlUri withHostAndPort(HostAndPort multicast)
   {
      return new RtspControlUri(controlUri, rtpMap, controlType, mediaType, fmtp, Optional.of(multicast));
   }

   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper(this)
                        .add("uri", controlUri)
                        .add("type", controlType)
                        .add("media", mediaType)
                        .add("rtpmap", rtpMap.orElse(null))
                        .add("multicast", hostAndPort.orElse(null))
                        .toString();
   }
}
