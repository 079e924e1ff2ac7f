// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type AudioAttributes, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioAttributes", propOrder = {
    "bitrate",
    "encoding",
    "samplerate"
})
public class AudioAttributes {

    @XmlElement(name = "Bitrate")
    protected Integer bitrate;

    @XmlElement(name = "Encoding", required = true)
    protected AudioEncoding encoding;

    @XmlElement(name = "Samplerate")
    protected int samplerate;

    public Integer getBitrate() {
        return bitrate;
    }

    public void setBitrate(Integer value) {
        this.bitrate = value;
    }

    public AudioEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(AudioEncoding value) {
        this.encoding = value;
    }

    public int getSamplerate() {
        return samplerate;
    }

    public void setSamplerate(int value) {
        this.samplerate = value;
    }

}
