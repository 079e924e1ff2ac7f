// Stand-in for the maker's SOAP library (com.meldavik.vms.soap), written from its callers.
package com.meldavik.vms.soap;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

/**
 * A SOAP 1.1 request: the JAXB body (an @XmlRootElement bean or a JAXBElement) in an envelope of
 * http://schemas.xmlsoap.org/soap/envelope/, posted as text/xml with a quoted SOAPAction header,
 * with optional per-request HTTP credentials. A Fault answer is thrown as Soap11FaultException,
 * HTTP 401 as SoapUnauthorizedException.
 */
public class Soap11Request extends SoapRequest<Soap11Request>
{
   static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
   private static final MediaType TEXT_XML_UTF8 = MediaType.TEXT_XML_TYPE.withCharset("utf-8");

   private Soap11Request(Object body)
   {
      super(body, ENVELOPE_NS, Fault.class);
   }

   public static Soap11Request createRequest(Object body)
   {
      return new Soap11Request(body);
   }

   @Override
   protected SoapFaultException toFaultException(Object fault)
   {
      Fault soapFault = (Fault) fault;
      List<Object> detail = new ArrayList<>();
      if (soapFault.detail != null)
      {
         soapFault.detail.entries.forEach(entry -> detail.add(JAXBIntrospector.getValue(entry)));
      }
      return new Soap11FaultException(soapFault.faultcode, soapFault.faultstring, soapFault.faultactor, detail);
   }

   @Override
   protected MediaType contentType(String soapAction)
   {
      return TEXT_XML_UTF8;
   }

   /** The action goes in quotes; one given already quoted is sent as it is, none as "". */
   @Override
   protected void addHttpHeaders(Invocation.Builder request, String soapAction)
   {
      String action = soapAction == null ? "" : soapAction;
      request.header("SOAPAction", action.startsWith("\"") ? action : '"' + action + '"');
   }

   /** The SOAP 1.1 Fault element; its children are unqualified. */
   @XmlRootElement(name = "Fault", namespace = ENVELOPE_NS)
   @XmlAccessorType(XmlAccessType.FIELD)
   static final class Fault
   {
      @XmlElement(namespace = "")
      QName faultcode;
      @XmlElement(namespace = "")
      String faultstring;
      @XmlElement(namespace = "")
      String faultactor;
      @XmlElement(namespace = "")
      Detail detail;
   }

   @XmlAccessorType(XmlAccessType.FIELD)
   static final class Detail
   {
      @XmlAnyElement(lax = true)
      List<Object> entries = new ArrayList<>();
   }
}
