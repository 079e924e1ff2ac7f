// Stand-in for the generated JAXB binding of the device's AudioOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.audiooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioQuality", propOrder = {"format", "samplerate", "samplesize"})
public class AudioQuality {

    protected String format;

    protected int samplerate;

    protected int samplesize;

    public String getFormat() {
        return format;
    }

    public void setFormat(String value) {
        this.format = value;
    }

    public int getSamplerate() {
        return samplerate;
    }

    public void setSamplerate(int value) {
        this.samplerate = value;
    }

    public int getSamplesize() {
        return samplesize;
    }

    public void setSamplesize(int value) {
        this.samplesize = value;
    }
}
