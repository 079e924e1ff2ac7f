// Stand-in for the generated JAXB binding of the onvif ver10 search service (tse): element GetMediaAttributes, written from its callers.
package org.onvif.ver10.search.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "recordingTokens",
    "time"
})
@XmlRootElement(name = "GetMediaAttributes")
public class GetMediaAttributes {

    @XmlElement(name = "RecordingTokens")
    protected List<String> recordingTokens;

    @XmlElement(name = "Time", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar time;

    public List<String> getRecordingTokens() {
        if (recordingTokens == null) {
            recordingTokens = new ArrayList<>();
        }
        return this.recordingTokens;
    }

    // Unlike the generated class, the stub has no getTime, so the value set here cannot be read
    // back.
    public void setTime(XMLGregorianCalendar value) {
        this.time = value;
    }

}
