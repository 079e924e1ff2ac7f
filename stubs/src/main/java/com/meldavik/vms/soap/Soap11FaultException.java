// Stand-in for the maker's SOAP library (com.meldavik.vms.soap), written from its callers.
package com.meldavik.vms.soap;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A SOAP 1.1 fault: faultcode, faultstring, faultactor and the detail entries (beans the
 * response's JAXB context knows, DOM Elements for the rest). Unchecked.
 */
public class Soap11FaultException extends SoapFaultException
{
   private static final long serialVersionUID = 1L;

   private final QName faultCode;
   private final String faultString;
   private final String faultActor;
   private final transient List<Object> detail;

   public Soap11FaultException(QName faultCode, String faultString, String faultActor, List<Object> detail)
   {
      super("SOAP fault " + faultCode + ": " + faultString + (detail.isEmpty() ? "" : " " + detail));
      this.faultCode = faultCode;
      this.faultString = faultString;
      this.faultActor = faultActor;
      this.detail = detail;
   }

   public QName getFaultCode()
   {
      return faultCode;
   }

   public String getFaultString()
   {
      return faultString;
   }

   public String getFaultActor()
   {
      return faultActor;
   }

   public List<Object> getDetail()
   {
      return detail;
   }
}
