// Stand-in for the generated JAXB binding of the onvif ver10 device service (tds): element StartSystemRestoreResponse, written from its callers.
package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * Binds the StartSystemRestoreResponse element to an upload URI string and one Duration, with
 * plain accessors over the fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "uploadUri",
    "expectedDownTime"
})
@XmlRootElement(name = "StartSystemRestoreResponse")
public class StartSystemRestoreResponse {

    @XmlElement(name = "UploadUri", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String uploadUri;

    @XmlElement(name = "ExpectedDownTime", required = true)
    protected Duration expectedDownTime;

    public String getUploadUri() {
        return uploadUri;
    }

    public void setUploadUri(String value) {
        this.uploadUri = value;
    }

    public Duration getExpectedDownTime() {
        return expectedDownTime;
    }

    public void setExpectedDownTime(Duration value) {
        this.expectedDownTime = value;
    }

}
