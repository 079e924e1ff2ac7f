// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type AudioSource, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioSource", propOrder = {
    "channels"
})
public class AudioSource extends DeviceEntity {

    @XmlElement(name = "Channels")
    protected int channels;

    public int getChannels() {
        return channels;
    }

    public void setChannels(int value) {
        this.channels = value;
    }

}
