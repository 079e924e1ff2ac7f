/*
 * Read-only view of the device information XML, filled by Jackson's XML mapper from the field
 * annotations. Unknown elements are ignored, and a missing element leaves its getter returning
 * null. The root element's version attribute is read as an attribute, not as a child element.
 */
package com.meldavik.camera.driver.hikvision;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * POJO for the device information (/ISAPI/System/deviceInfo).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfo {

    /**
     * The version attribute of the root element: the version of the API the device speaks.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "version")
    private String apiVersion;

    @JacksonXmlProperty(localName = "model")
    private String model;

    @JacksonXmlProperty(localName = "serialNumber")
    private String serialNumber;

    @JacksonXmlProperty(localName = "macAddress")
    private String macAddress;

    @JacksonXmlProperty(localName = "firmwareVersion")
    private String firmwareVersion;

    /**
     * Read through DeviceType.fromString, so a kind the enum does not list arrives as OTHER and
     * does not fail the parse.
     */
    @JacksonXmlProperty(localName = "deviceType")
    private DeviceType deviceType;

    public String getApiVersion() {
        return apiVersion;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
