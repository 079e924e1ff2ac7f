// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp), written from its callers.
package com.meldavik.stargate.media.rtsp;

import java.util.Optional;

/**
 * The Session header of an RTSP response: {@code <id>[;timeout=<seconds>]} (RFC 2326 section
 * 12.37). Without a timeout the session lasts 60 seconds between requests.
 */
public final class Session
{
   private static final int DEFAULT_TIMEOUT_SECONDS = 60;

   private final String id;
   private final int timeoutInSeconds;

   private Session(String id, int timeoutInSeconds)
   {
      this.id = id;
      this.timeoutInSeconds = timeoutInSeconds;
   }

   public static Optional<Session> parse(String header)
   {
      if (header == null || header.trim().isEmpty())
      {
         return Optional.empty();
      }
      String[] parts = header.split(";");
      int timeout = DEFAULT_TIMEOUT_SECONDS;
      for (int i = 1; i < parts.length; i++)
      {
         String[] pair = parts[i].trim().split("=", 2);
         if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("timeout"))
         {
            try
            {
               timeout = Integer.parseInt(pair[1].trim());
            }
            catch (NumberFormatException e)
            {
               // keeps the default
            }
         }
      }
      return Optional.of(new Session(parts[0].trim(), timeout));
   }

   public String id()
   {
      return id;
   }

   public int timeoutInSeconds()
   {
      return timeoutInSeconds;
   }
}
