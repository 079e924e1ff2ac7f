// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type MulticastConfiguration, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MulticastConfiguration", propOrder = {
    "address",
    "port",
    "ttl",
    "autoStart"
})
public class MulticastConfiguration {

    @XmlElement(name = "Address", required = true)
    protected IPAddress address;

    @XmlElement(name = "Port")
    protected int port;

    @XmlElement(name = "TTL")
    protected int ttl;

    @XmlElement(name = "AutoStart")
    protected boolean autoStart;

    public IPAddress getAddress() {
        return address;
    }

    public void setAddress(IPAddress value) {
        this.address = value;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

    // The generated class also has getTTL and isAutoStart; here ttl and autoStart can only be set.
    public void setTTL(int value) {
        this.ttl = value;
    }

    public void setAutoStart(boolean value) {
        this.autoStart = value;
    }

}
