// Stand-in for the generated JAXB binding of the onvif ver10 search service (tse): type Capabilities, written from its callers.
package org.onvif.ver10.search.wsdl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Global element Capabilities (ObjectFactory), not a root element. The lax any, the schema's extension
 * point, makes JAXB load this package's ObjectFactory, so a context built from this class reads the element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities", propOrder = {
    "any"
})
public class Capabilities {

    // Unlike the generated class, the stub has no getAny, so the parsed content is never read back
    // here.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

}
