// Stand-in for the generated JAXB binding of the onvif ver20 PTZ service (tptz): element GetPresetsResponse, written from its callers.
package org.onvif.ver20.ptz.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZPreset;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "preset"
})
@XmlRootElement(name = "GetPresetsResponse")
public class GetPresetsResponse {

    @XmlElement(name = "Preset")
    protected List<PTZPreset> preset;

    public List<PTZPreset> getPreset() {
        if (preset == null) {
            preset = new ArrayList<>();
        }
        return this.preset;
    }

}
