// Stand-in for the maker's vms utility library (com.meldavik.vms.util.network), written from its callers.
package com.meldavik.vms.util.network;

import java.net.URI;

public final class UriUtil
{
   private UriUtil()
   {
   }

   /**
    * @return the URI's port, or the default port of its scheme (http 80, https 443, rtsp 554)
    * @throws IllegalArgumentException if it has neither
    */
   public static int getPortOrDefault(URI uri)
   {
      if (uri.getPort() != -1)
      {
         return uri.getPort();
      }
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
      switch (scheme)
      {
         case "http":
            return 80;
         case "https":
            return 443;
         case "rtsp":
            return 554;
         default:
            throw new IllegalArgumentException("No port and no known default port for " + uri);
      }
   }
}
