// Stand-in for the generated JAXB binding of WS-BaseNotification (wsnt): element UnsubscribeResponse, written from its callers.
package org.oasis_open.docs.wsn.b_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the standard binding, keeps no list of extension elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UnsubscribeResponse")
public class UnsubscribeResponse {

}
