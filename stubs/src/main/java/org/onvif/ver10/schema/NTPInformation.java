// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type NTPInformation, written from its callers.
package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NTPInformation", propOrder = {
    "fromDHCP",
    "ntpFromDHCP",
    "ntpManual"
})
public class NTPInformation {

    @XmlElement(name = "FromDHCP")
    protected boolean fromDHCP;

    @XmlElement(name = "NTPFromDHCP")
    protected List<NetworkHost> ntpFromDHCP;

    @XmlElement(name = "NTPManual")
    protected List<NetworkHost> ntpManual;

    public boolean isFromDHCP() {
        return fromDHCP;
    }

    public void setFromDHCP(boolean value) {
        this.fromDHCP = value;
    }

    public List<NetworkHost> getNTPFromDHCP() {
        if (ntpFromDHCP == null) {
            ntpFromDHCP = new ArrayList<>();
        }
        return this.ntpFromDHCP;
    }

    public List<NetworkHost> getNTPManual() {
        if (ntpManual == null) {
            ntpManual = new ArrayList<>();
        }
        return this.ntpManual;
    }

}
