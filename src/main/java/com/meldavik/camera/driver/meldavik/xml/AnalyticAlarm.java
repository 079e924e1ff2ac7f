/*
 * JAXB holder for an analytic alarm: an integer state plus a type that may arrive either as a
 * child element or as an attribute of the same name.
 */
package com.meldavik.camera.driver.meldavik.xml;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class AnalyticAlarm {
    private static final String ALARM_STATE = "alarmState";
    private static final String TYPE = "type";

    @XmlElement(name = ALARM_STATE)
    private Integer alarmState;

    @XmlElement(name = TYPE)
    private String type;

    /**
     * Bound separately from the type element although both use the name type; getType falls back
     * to this value.
     */
    @XmlAttribute(name = TYPE)
    private String sarixProType;

    /**
     * Null when the alarmState element is absent.
     */
    public Integer getAlarmState() {
        return alarmState;
    }

    /**
     * Returns the type element, or the type attribute (as sent by Sarix Pro)
     * when the element is absent.
     */
    public String getType() {
        return type == null ? sarixProType : type;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(ALARM_STATE, alarmState)
                .add(TYPE, type)
                .toString();
    }

    /**
     * Equality and hashing use alarmState and the type element field, not the attribute field.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AnalyticAlarm)) {
            return false;
        }

        AnalyticAlarm that = (AnalyticAlarm) other;

        return Objects.equal(this.alarmState, that.alarmState)
                && Objects.equal(this.type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(alarmState) + Objects.hashCode(type);
    }
}
