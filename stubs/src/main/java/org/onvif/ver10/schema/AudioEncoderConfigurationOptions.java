// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type AudioEncoderConfigurationOptions, written from its callers.
package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioEncoderConfigurationOptions", propOrder = {
    "options"
})
public class AudioEncoderConfigurationOptions {

    @XmlElement(name = "Options")
    protected List<AudioEncoderConfigurationOption> options;

    public List<AudioEncoderConfigurationOption> getOptions() {
        if (options == null) {
            options = new ArrayList<>();
        }
        return this.options;
    }

}
