// Stand-in for the maker's SOAP library (com.meldavik.vms.soap), written from its callers.
package com.meldavik.vms.soap;

/**
 * A SOAP request was refused for want of valid credentials (HTTP 401, or a not-authorized fault).
 * Unchecked.
 */
public class SoapUnauthorizedException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public SoapUnauthorizedException(String message)
   {
      super(message);
   }

   public SoapUnauthorizedException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
