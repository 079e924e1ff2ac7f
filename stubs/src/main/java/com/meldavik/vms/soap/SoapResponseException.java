// Stand-in for the maker's SOAP library (com.meldavik.vms.soap), written from its callers.
package com.meldavik.vms.soap;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * The answer to a SOAP request was no SOAP answer: an HTTP error status without a fault, or a
 * body that is no readable envelope. Unchecked; as a WebApplicationException it carries the HTTP
 * status (500 where no HTTP exchange took place).
 */
public class SoapResponseException extends WebApplicationException
{
   private static final long serialVersionUID = 1L;

   public SoapResponseException(String message, Throwable cause, Response response)
   {
      super(message, cause, response);
   }
}
