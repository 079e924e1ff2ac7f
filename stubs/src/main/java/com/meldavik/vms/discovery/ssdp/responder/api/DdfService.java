// Stand-in for the maker's discovery library (com.meldavik.vms.discovery.ssdp.responder.api), written from its callers.
package com.meldavik.vms.discovery.ssdp.responder.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One {@code <service>} of a UPnP device description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class DdfService
{
   @XmlElement
   @JacksonXmlProperty(localName = "serviceType")
   private String serviceType;

   @XmlElement
   @JacksonXmlProperty(localName = "serviceId")
   private String serviceId;

   @XmlElement(name = "controlURL")
   @JacksonXmlProperty(localName = "controlURL")
   private String controlURL;

   @XmlElement(name = "eventSubURL")
   @JacksonXmlProperty(localName = "eventSubURL")
   private String eventSubURL;

   public String getServiceType()
   {
      return serviceType;
   }

   public String getServiceId()
   {
      return serviceId;
   }

   public String getControlURL()
   {
      return controlURL;
   }

   public String getEventSubURL()
   {
      return eventSubURL;
   }
}
