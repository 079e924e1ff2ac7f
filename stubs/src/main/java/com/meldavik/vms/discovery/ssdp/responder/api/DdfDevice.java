// Stand-in for the maker's discovery library (com.meldavik.vms.discovery.ssdp.responder.api), written from its callers.
package com.meldavik.vms.discovery.ssdp.responder.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * One {@code <device>} of a UPnP device description, with its services and embedded devices. The
 * two lists are null when the description has no such element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class DdfDevice
{
   @XmlElement
   @JacksonXmlProperty(localName = "deviceType")
   private String deviceType;

   @XmlElement
   @JacksonXmlProperty(localName = "friendlyName")
   private String friendlyName;

   @XmlElement
   @JacksonXmlProperty(localName = "manufacturer")
   private String manufacturer;

   @XmlElement
   @JacksonXmlProperty(localName = "modelName")
   private String modelName;

   @XmlElement
   @JacksonXmlProperty(localName = "modelNumber")
   private String modelNumber;

   @XmlElement
   @JacksonXmlProperty(localName = "serialNumber")
   private String serialNumber;

   @XmlElement
   @JacksonXmlProperty(localName = "macAddress")
   private String macAddress;

   @XmlElement(name = "UDN")
   @JacksonXmlProperty(localName = "UDN")
   private String udn;

   @XmlElementWrapper(name = "serviceList")
   @XmlElement(name = "service")
   @JacksonXmlElementWrapper(localName = "serviceList")
   @JacksonXmlProperty(localName = "service")
   private List<DdfService> serviceList;

   @XmlElementWrapper(name = "deviceList")
   @XmlElement(name = "device")
   @JacksonXmlElementWrapper(localName = "deviceList")
   @JacksonXmlProperty(localName = "device")
   private List<DdfDevice> deviceList;

   public String getDeviceType()
   {
      return deviceType;
   }

   public String getFriendlyName()
   {
      return friendlyName;
   }

   public Optional<String> getManufacturer()
   {
      return Optional.ofNullable(manufacturer);
   }

   public Optional<String> getModelName()
   {
      return Optional.ofNullable(modelName);
   }

   public Optional<String> getModelNumber()
   {
      return Optional.ofNullable(modelNumber);
   }

   public Optional<String> getSerialNumber()
   {
      return Optional.ofNullable(serialNumber);
   }

   public Optional<String> getMacAddress()
   {
      return Optional.ofNullable(macAddress);
   }

   public String getUdn()
   {
      return udn;
   }

   public List<DdfService> getServiceList()
   {
      return serviceList;
   }

   public List<DdfDevice> getDeviceList()
   {
      return deviceList;
   }
}
