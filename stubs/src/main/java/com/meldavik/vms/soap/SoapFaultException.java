// Stand-in for the maker's SOAP library (com.meldavik.vms.soap), written from its callers.
package com.meldavik.vms.soap;

/**
 * The device answered a SOAP request with a SOAP fault. Unchecked; the SOAP 1.1 and 1.2 faults
 * are its two kinds.
 */
public class SoapFaultException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   protected SoapFaultException(String message)
   {
      super(message);
   }
}
