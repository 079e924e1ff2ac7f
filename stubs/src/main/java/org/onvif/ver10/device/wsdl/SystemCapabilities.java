// Stand-in for the generated JAXB binding of the onvif ver10 device service (tds): type SystemCapabilities, written from its callers.
package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemCapabilities")
public class SystemCapabilities {

    /**
     * Only SystemBackup is bound; the generated class binds many more attributes.
     */
    @XmlAttribute(name = "SystemBackup")
    protected Boolean systemBackup;

    public Boolean isSystemBackup() {
        return systemBackup;
    }

    public void setSystemBackup(Boolean value) {
        this.systemBackup = value;
    }

}
