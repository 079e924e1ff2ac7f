// Stand-in for the generated JAXB binding of the onvif ver20 PTZ service (tptz): element GetPresetToursResponse, written from its callers.
package org.onvif.ver20.ptz.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PresetTour;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "presetTour"
})
@XmlRootElement(name = "GetPresetToursResponse")
public class GetPresetToursResponse {

    @XmlElement(name = "PresetTour")
    protected List<PresetTour> presetTour;

    public List<PresetTour> getPresetTour() {
        if (presetTour == null) {
            presetTour = new ArrayList<>();
        }
        return this.presetTour;
    }

}
