// Stand-in for the generated JAXB binding of the onvif ver20 imaging service (timg): element SetImagingSettings, written from its callers.
package org.onvif.ver20.imaging.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.ImagingSettings20;

/**
 * Setters only; the generated class also has getters, isForcePersistence among them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "videoSourceToken",
    "imagingSettings",
    "forcePersistence"
})
@XmlRootElement(name = "SetImagingSettings")
public class SetImagingSettings {

    @XmlElement(name = "VideoSourceToken", required = true)
    protected String videoSourceToken;

    @XmlElement(name = "ImagingSettings", required = true)
    protected ImagingSettings20 imagingSettings;

    @XmlElement(name = "ForcePersistence")
    protected Boolean forcePersistence;

    public void setVideoSourceToken(String value) {
        this.videoSourceToken = value;
    }

    public void setImagingSettings(ImagingSettings20 value) {
        this.imagingSettings = value;
    }

    public void setForcePersistence(Boolean value) {
        this.forcePersistence = value;
    }

}
