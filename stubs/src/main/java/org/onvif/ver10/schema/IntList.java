// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type IntList, written from its callers.
package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntList", propOrder = {
    "items"
})
public class IntList {

    @XmlElement(name = "Items")
    protected List<Integer> items;

    public List<Integer> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return this.items;
    }

}
