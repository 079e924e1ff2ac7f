// Stand-in for the generated JAXB binding of WS-BaseNotification (wsnt): element Renew, written from its callers.
package org.oasis_open.docs.wsn.b_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the standard binding, keeps no extension elements after TerminationTime.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "terminationTime"
})
@XmlRootElement(name = "Renew")
public class Renew {

    @XmlElement(name = "TerminationTime", required = true, nillable = true)
    protected String terminationTime;

    public void setTerminationTime(String value) {
        this.terminationTime = value;
    }

}
