// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type User, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The stub binds only these three elements and leaves out the schema's optional Extension element
 * and its any-attribute map.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User", propOrder = {
    "username",
    "password",
    "userLevel"
})
public class User {

    @XmlElement(name = "Username", required = true)
    protected String username;

    @XmlElement(name = "Password")
    protected String password;

    @XmlElement(name = "UserLevel", required = true)
    protected UserLevel userLevel;

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public UserLevel getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(UserLevel value) {
        this.userLevel = value;
    }

}
