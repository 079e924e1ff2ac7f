// Stand-in for the generated JAXB binding of the SOAP 1.2 envelope schema, written from its callers.
package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A SOAP 1.2 fault: code (with nested subcodes), reason texts, the failing node and role, and
 * application detail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Fault", propOrder = {"code", "reason", "node", "role", "detail"})
@XmlRootElement(name = "Fault")
public class Fault {

    @XmlElement(name = "Code", required = true)
    protected Faultcode code;
    @XmlElement(name = "Reason", required = true)
    protected Faultreason reason;
    @XmlElement(name = "Node")
    @XmlSchemaType(name = "anyURI")
    protected String node;
    @XmlElement(name = "Role")
    @XmlSchemaType(name = "anyURI")
    protected String role;
    @XmlElement(name = "Detail")
    protected Detail detail;

    public Faultcode getCode() {
        return code;
    }

    public void setCode(Faultcode value) {
        this.code = value;
    }

    public Faultreason getReason() {
        return reason;
    }

    public void setReason(Faultreason value) {
        this.reason = value;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String value) {
        this.node = value;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String value) {
        this.role = value;
    }

    public Detail getDetail() {
        return detail;
    }

    public void setDetail(Detail value) {
        this.detail = value;
    }

    /**
     * Code, subcodes, reason texts and detail, for logs.
     */
    @Override
    public String toString() {
        // This toString is added in this stub, where a plain JAXB-generated bean keeps Object's.
        // Subcodes follow the code after '/', each as QName's {namespace}local form, for example
        // Fault[code={ns}Sender/{ns}Bad, reason="text"]. Reason texts are appended with no
        // separator between them.
        StringBuilder sb = new StringBuilder("Fault[code=");
        if (code != null) {
            sb.append(code.getValue());
            for (Subcode sub = code.getSubcode(); sub != null; sub = sub.getSubcode()) {
                sb.append('/').append(sub.getValue());
            }
        }
        if (reason != null) {
            sb.append(", reason=");
            for (Reasontext text : reason.getText()) {
                sb.append('"').append(text.getValue()).append('"');
            }
        }
        if (detail != null) {
            sb.append(", detail=").append(detail.getAny());
        }
        return sb.append(']').toString();
    }
}
