// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp), written from its callers.
package com.meldavik.stargate.media.rtsp;

/**
 * The ways RTP can travel in an RTSP session (RFC 2326 section 12.39).
 */
public enum TransportTypeEnum
{
   /** RTP/AVP/TCP, in $-framed blocks on the RTSP connection */
   RTSP_INTERLEAVED,
   /** RTP/AVP over UDP to the client's ports */
   UDP_UNICAST,
   /** RTP/AVP over UDP to a multicast group */
   UDP_MULTICAST
}
