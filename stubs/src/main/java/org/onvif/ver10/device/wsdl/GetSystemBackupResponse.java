// Stand-in for the generated JAXB binding of the onvif ver10 device service (tds): element GetSystemBackupResponse, written from its callers.
package org.onvif.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.BackupFile;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "backupFiles"
})
@XmlRootElement(name = "GetSystemBackupResponse")
public class GetSystemBackupResponse {

    @XmlElement(name = "BackupFiles")
    protected List<BackupFile> backupFiles;

    public List<BackupFile> getBackupFiles() {
        if (backupFiles == null) {
            backupFiles = new ArrayList<>();
        }
        return this.backupFiles;
    }

}
