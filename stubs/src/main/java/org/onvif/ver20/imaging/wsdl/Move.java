// Stand-in for the generated JAXB binding of the onvif ver20 imaging service (timg): element Move, written from its callers.
package org.onvif.ver20.imaging.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.FocusMove;

/**
 * Setters only; the generated class also has getVideoSourceToken and getFocus.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "videoSourceToken",
    "focus"
})
@XmlRootElement(name = "Move")
public class Move {

    @XmlElement(name = "VideoSourceToken", required = true)
    protected String videoSourceToken;

    @XmlElement(name = "Focus", required = true)
    protected FocusMove focus;

    public void setVideoSourceToken(String value) {
        this.videoSourceToken = value;
    }

    public void setFocus(FocusMove value) {
        this.focus = value;
    }

}
