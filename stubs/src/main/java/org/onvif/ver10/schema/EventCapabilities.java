// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type EventCapabilities, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventCapabilities", propOrder = {
    "xAddr",
    "wsSubscriptionPolicySupport",
    "wsPullPointSupport"
})
public class EventCapabilities {

    @XmlElement(name = "XAddr", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String xAddr;

    @XmlElement(name = "WSSubscriptionPolicySupport")
    protected boolean wsSubscriptionPolicySupport;

    @XmlElement(name = "WSPullPointSupport")
    protected boolean wsPullPointSupport;

    public String getXAddr() {
        return xAddr;
    }

    public void setXAddr(String value) {
        this.xAddr = value;
    }

    // The real class also has setWSSubscriptionPolicySupport, but this stub gives this flag no
    // setter.
    public boolean isWSSubscriptionPolicySupport() {
        return wsSubscriptionPolicySupport;
    }

    public boolean isWSPullPointSupport() {
        return wsPullPointSupport;
    }

    public void setWSPullPointSupport(boolean value) {
        this.wsPullPointSupport = value;
    }

}
