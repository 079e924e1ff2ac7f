// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp.server), written from its callers.
package com.meldavik.stargate.media.rtsp.server;

/**
 * A request that cannot be carried out as asked. Unchecked.
 */
public class BadRequestException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public BadRequestException(String message)
   {
      super(message);
   }
}
