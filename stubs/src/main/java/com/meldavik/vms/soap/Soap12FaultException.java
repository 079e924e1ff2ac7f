// Stand-in for the maker's SOAP library (com.meldavik.vms.soap), written from its callers.
package com.meldavik.vms.soap;

import org.w3._2003._05.soap_envelope.Fault;

/**
 * A SOAP 1.2 fault. Its Detail holds the beans the response's JAXB context knows (JAXBElements
 * unwrapped), and DOM Elements for the rest. Unchecked.
 */
public class Soap12FaultException extends SoapFaultException
{
   private static final long serialVersionUID = 1L;

   private final transient Fault fault;

   public Soap12FaultException(Fault fault)
   {
      super(String.valueOf(fault));
      this.fault = fault;
   }

   public Fault getFault()
   {
      return fault;
   }
}
