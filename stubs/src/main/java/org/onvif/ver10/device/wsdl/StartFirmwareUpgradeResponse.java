// Stand-in for the generated JAXB binding of the onvif ver10 device service (tds): element StartFirmwareUpgradeResponse, written from its callers.
package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * Binds the StartFirmwareUpgradeResponse element to an upload URI string and two Duration values,
 * read and written through the fields in propOrder sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "uploadUri",
    "uploadDelay",
    "expectedDownTime"
})
@XmlRootElement(name = "StartFirmwareUpgradeResponse")
public class StartFirmwareUpgradeResponse {

    @XmlElement(name = "UploadUri", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String uploadUri;

    @XmlElement(name = "UploadDelay", required = true)
    protected Duration uploadDelay;

    @XmlElement(name = "ExpectedDownTime", required = true)
    protected Duration expectedDownTime;

    public String getUploadUri() {
        return uploadUri;
    }

    public void setUploadUri(String value) {
        this.uploadUri = value;
    }

    public Duration getUploadDelay() {
        return uploadDelay;
    }

    public void setUploadDelay(Duration value) {
        this.uploadDelay = value;
    }

    public Duration getExpectedDownTime() {
        return expectedDownTime;
    }

    public void setExpectedDownTime(Duration value) {
        this.expectedDownTime = value;
    }

}
