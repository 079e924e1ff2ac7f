// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type AudioEncoderConfigurationOption, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioEncoderConfigurationOption", propOrder = {
    "encoding",
    "bitrateList",
    "sampleRateList"
})
public class AudioEncoderConfigurationOption {

    @XmlElement(name = "Encoding", required = true)
    protected AudioEncoding encoding;

    @XmlElement(name = "BitrateList", required = true)
    protected IntList bitrateList;

    @XmlElement(name = "SampleRateList", required = true)
    protected IntList sampleRateList;

    public AudioEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(AudioEncoding value) {
        this.encoding = value;
    }

    public IntList getBitrateList() {
        return bitrateList;
    }

    public void setBitrateList(IntList value) {
        this.bitrateList = value;
    }

    public IntList getSampleRateList() {
        return sampleRateList;
    }

    public void setSampleRateList(IntList value) {
        this.sampleRateList = value;
    }

}
