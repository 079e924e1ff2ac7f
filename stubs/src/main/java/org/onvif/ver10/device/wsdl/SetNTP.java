// Stand-in for the generated JAXB binding of the onvif ver10 device service (tds): element SetNTP, written from its callers.
package org.onvif.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.NetworkHost;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "fromDHCP",
    "ntpManual"
})
@XmlRootElement(name = "SetNTP")
public class SetNTP {

    @XmlElement(name = "FromDHCP")
    protected boolean fromDHCP;

    @XmlElement(name = "NTPManual")
    protected List<NetworkHost> ntpManual;

    // This stub has no isFromDHCP getter, unlike the generated class.
    public void setFromDHCP(boolean value) {
        this.fromDHCP = value;
    }

    public List<NetworkHost> getNTPManual() {
        if (ntpManual == null) {
            ntpManual = new ArrayList<>();
        }
        return this.ntpManual;
    }

}
