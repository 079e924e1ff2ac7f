// Stand-in for the generated JAXB binding of the onvif ver10 device service (tds): element GetNTPResponse, written from its callers.
package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.NTPInformation;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ntpInformation"
})
@XmlRootElement(name = "GetNTPResponse")
public class GetNTPResponse {

    @XmlElement(name = "NTPInformation", required = true)
    protected NTPInformation ntpInformation;

    public NTPInformation getNTPInformation() {
        return ntpInformation;
    }

    public void setNTPInformation(NTPInformation value) {
        this.ntpInformation = value;
    }

}
