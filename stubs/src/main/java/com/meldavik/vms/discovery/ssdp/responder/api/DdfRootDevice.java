// Stand-in for the maker's discovery library (com.meldavik.vms.discovery.ssdp.responder.api), written from its callers.
package com.meldavik.vms.discovery.ssdp.responder.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element of a UPnP device description: {@code <root><device>...</device></root>}.
 */
@XmlRootElement(name = "root")
@XmlAccessorType(XmlAccessType.FIELD)
@JacksonXmlRootElement(localName = "root")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class DdfRootDevice
{
   @XmlElement(name = "device")
   @JacksonXmlProperty(localName = "device")
   private DdfDevice device;

   public DdfDevice getDevice()
   {
      return device;
   }
}
