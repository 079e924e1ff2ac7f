// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp), written from its callers.
package com.meldavik.stargate.media.rtsp;

import com.google.common.collect.ImmutableMap;
import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.stargate.media.util.RtspControlUri.ControlType;

import io.netty.handler.codec.rtsp.RtspHeaderNames;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

/**
 * Reads what an RTSP client needs from a DESCRIBE answer: the base URL and the control URL of the
 * session and of each media stream (RFC 2326 appendix C).
 */
public final class RtspUtils
{
   /**
    * The static RTP payload types (RFC 3551 tables 4 and 5) a description may use without an
    * rtpmap.
    */
   private static final Map<Integer, String> STATIC_PAYLOAD_TYPES = ImmutableMap.<Integer, String>builder()
         .put(0, "PCMU/8000/1")
         .put(3, "GSM/8000/1")
         .put(4, "G723/8000/1")
         .put(8, "PCMA/8000/1")
         .put(9, "G722/8000/1")
         .put(10, "L16/44100/2")
         .put(11, "L16/44100/1")
         .put(14, "MPA/90000")
         .put(26, "JPEG/90000")
         .put(32, "MPV/90000")
         .put(34, "H263/90000")
         .build();

   private RtspUtils()
   {
   }

   /**
    * @return the Content-Base of the response, else its Content-Location, else the request URL
    */
   public static URI selectBaseUri(RtspResponse response, URI requestUri)
   {
      return response.getHeader(RtspHeaderNames.CONTENT_BASE)
                     .map(Optional::of)
                     .orElseGet(() -> response.getHeader(RtspHeaderNames.CONTENT_LOCATION))
                     .map(String::trim)
                     .map(URI::create)
                     .orElse(requestUri);
   }

   /**
    * Lists the session's aggregate control (if the description names one) and the control of each
    * media stream, in the order of the description. A media stream without its own control is
    * controlled by the base URL.
    *
    * @throws RtspClientException if the description cannot be read
    */
   public static Map<URI, RtspControlUri> parseSessionDescriptionControlUris(SessionDescription sdp, URI baseUri)
   {
      Map<URI, RtspControlUri> controls = new LinkedHashMap<>();
      try
      {
         String sessionControl = sdp.getAttribute("control");
         if (sessionControl != null)
         {
            URI uri = resolve(baseUri, sessionControl);
            controls.put(uri, new RtspControlUri(uri, Optional.empty(), ControlType.SESSION, MediaType.ANY_TYPE));
         }
         List<?> media = sdp.getMediaDescriptions(false);
         if (media == null)
         {
            return controls;
         }
         for (Object element : media)
         {
            MediaDescription description = (MediaDescription) element;
            String control = description.getAttribute("control");
            URI uri = control == null ? baseUri : resolve(baseUri, control);
            controls.put(uri, readTrack(uri, description, sdp.getConnection()));
         }
      }
      catch (SdpException | RuntimeException e)
      {
         throw new RtspClientException("Unreadable session description", e);
      }
      return controls;
   }

   private static RtspControlUri readTrack(URI uri, MediaDescription description, Connection sessionConnection)
         throws SdpException
   {
      String media = description.getMedia().getMediaType().toLowerCase();
      List<?> formats = description.getMedia().getMediaFormats(false);
      String payloadType = formats == null || formats.isEmpty() ? "" : formats.get(0).toString().trim();

      Optional<SdpRtpMap> rtpMap = Optional.empty();
      Optional<String> fmtp = Optional.empty();
      List<?> attributes = description.getAttributes(false);
      for (Object element : attributes == null ? List.of() : attributes)
      {
         Attribute attribute = (Attribute) element;
         String value = attribute.getValue();
         if (value == null || !value.startsWith(payloadType + " "))
         {
            continue;
         }
         if (attribute.getName().equalsIgnoreCase("rtpmap") && rtpMap.isEmpty())
         {
            rtpMap = SdpRtpMap.parse(value);
         }
         else if (attribute.getName().equalsIgnoreCase("fmtp") && fmtp.isEmpty())
         {
            fmtp = Optional.of(value.substring(payloadType.length()).trim());
         }
      }
      if (rtpMap.isEmpty())
      {
         rtpMap = staticRtpMap(payloadType, media);
      }

      MediaType mediaType = MediaType.create(media, rtpMap.map(SdpRtpMap::getEncodingName).orElse("unknown").toLowerCase());

      Connection connection = description.getConnection() != null ? description.getConnection() : sessionConnection;
      Optional<HostAndPort> multicast = Optional.empty();
      if (connection != null)
      {
         String address = connection.getAddress().split("/")[0].trim();
         int port = description.getMedia().getMediaPort();
         if (InetAddresses.isInetAddress(address) && InetAddresses.forString(address).isMulticastAddress() && port > 0)
         {
            multicast = Optional.of(HostAndPort.fromParts(address, port));
         }
      }
      return new RtspControlUri(uri, rtpMap, ControlType.TRACK, mediaType, fmtp, multicast);
   }

   /**
    * A payload type without an rtpmap is read from the static table; an unknown one gets the
    * encoding "unknown" at the media's usual clock rate.
    */
   private static Optional<SdpRtpMap> staticRtpMap(String payloadType, String media)
   {
      try
      {
         int type = Integer.parseInt(payloadType);
         String known = STATIC_PAYLOAD_TYPES.get(type);
         if (known != null)
         {
            return SdpRtpMap.parse(type + " " + known);
         }
         return Optional.of(new SdpRtpMap((byte) type, "unknown", media.equals("audio") ? 8000 : 90000, ""));
      }
      catch (NumberFormatException e)
      {
         return Optional.empty();
      }
   }

   /**
    * An absolute control is taken as it is and "*" means the base itself; a relative one is
    * appended to the base as a further path segment.
    */
   private static URI resolve(URI baseUri, String control)
   {
      String value = control.trim();
      if (value.equals("*"))
      {
         return baseUri;
      }
      URI uri = URI.create(value);
      if (uri.isAbsolute())
      {
         return uri;
      }
      String base = baseUri.toString();
      return URI.create(base.endsWith("/") ? base + value : base + "/" + value);
   }
}
