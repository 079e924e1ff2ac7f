// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type AudioEncoderConfiguration, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * Fields without getters carry the device's values back when a configuration is sent again.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioEncoderConfiguration", propOrder = {
    "encoding",
    "bitrate",
    "sampleRate",
    "multicast",
    "sessionTimeout"
})
public class AudioEncoderConfiguration extends ConfigurationEntity {

    @XmlElement(name = "Encoding", required = true)
    protected AudioEncoding encoding;

    // This stub has no getBitrate, getSampleRate or getSessionTimeout, though the real class has
    // all three.
    @XmlElement(name = "Bitrate")
    protected int bitrate;

    @XmlElement(name = "SampleRate")
    protected int sampleRate;

    @XmlElement(name = "Multicast", required = true)
    protected MulticastConfiguration multicast;

    @XmlElement(name = "SessionTimeout", required = true)
    protected Duration sessionTimeout;

    public AudioEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(AudioEncoding value) {
        this.encoding = value;
    }

    public void setBitrate(int value) {
        this.bitrate = value;
    }

    public void setSampleRate(int value) {
        this.sampleRate = value;
    }

    public MulticastConfiguration getMulticast() {
        return multicast;
    }

    public void setMulticast(MulticastConfiguration value) {
        this.multicast = value;
    }

    public void setSessionTimeout(Duration value) {
        this.sessionTimeout = value;
    }

}
