// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type BackupFile, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackupFile", propOrder = {
    "name",
    "data"
})
public class BackupFile {

    @XmlElement(name = "Name", required = true)
    protected String name;

    @XmlElement(name = "Data", required = true)
    protected AttachmentData data;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public AttachmentData getData() {
        return data;
    }

    public void setData(AttachmentData value) {
        this.data = value;
    }

}
