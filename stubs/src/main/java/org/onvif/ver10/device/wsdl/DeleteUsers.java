// Stand-in for the generated JAXB binding of the onvif ver10 device service (tds): element DeleteUsers, written from its callers.
package org.onvif.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "username"
})
@XmlRootElement(name = "DeleteUsers")
public class DeleteUsers {

    @XmlElement(name = "Username")
    protected List<String> username;

    public List<String> getUsername() {
        if (username == null) {
            username = new ArrayList<>();
        }
        return this.username;
    }

}
