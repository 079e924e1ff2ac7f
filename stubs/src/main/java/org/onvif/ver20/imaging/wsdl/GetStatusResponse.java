// Stand-in for the generated JAXB binding of the onvif ver20 imaging service (timg): element GetStatusResponse, written from its callers.
package org.onvif.ver20.imaging.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.ImagingStatus20;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "status"
})
@XmlRootElement(name = "GetStatusResponse")
public class GetStatusResponse {

    @XmlElement(name = "Status", required = true)
    protected ImagingStatus20 status;

    public ImagingStatus20 getStatus() {
        return status;
    }

    public void setStatus(ImagingStatus20 value) {
        this.status = value;
    }

}
