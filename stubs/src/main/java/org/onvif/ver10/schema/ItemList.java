// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type ItemList, written from its callers.
package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This stub keeps only SimpleItem, unlike the generated class, which also has ElementItem and
 * Extension.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ItemList", propOrder = {
    "simpleItem"
})
public class ItemList {

    @XmlElement(name = "SimpleItem")
    protected List<ItemList.SimpleItem> simpleItem;

    public List<ItemList.SimpleItem> getSimpleItem() {
        if (simpleItem == null) {
            simpleItem = new ArrayList<>();
        }
        return this.simpleItem;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class SimpleItem {

        @XmlAttribute(name = "Name", required = true)
        protected String name;

        @XmlAttribute(name = "Value", required = true)
        protected String value;

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }
}
