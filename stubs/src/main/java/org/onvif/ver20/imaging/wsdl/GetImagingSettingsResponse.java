// Stand-in for the generated JAXB binding of the onvif ver20 imaging service (timg): element GetImagingSettingsResponse, written from its callers.
package org.onvif.ver20.imaging.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.ImagingSettings20;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "imagingSettings"
})
@XmlRootElement(name = "GetImagingSettingsResponse")
public class GetImagingSettingsResponse {

    @XmlElement(name = "ImagingSettings", required = true)
    protected ImagingSettings20 imagingSettings;

    public ImagingSettings20 getImagingSettings() {
        return imagingSettings;
    }

    public void setImagingSettings(ImagingSettings20 value) {
        this.imagingSettings = value;
    }

}
