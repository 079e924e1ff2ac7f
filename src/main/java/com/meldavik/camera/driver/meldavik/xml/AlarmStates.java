/*
 * JAXB-bound holder for an alarmStates element: each of seven child elements is read as an
 * unconverted String and exposed through a final getter, with value-based equality and hashing
 * over those seven fields. AlarmArrayState names the integer codes 0 to 3 for array states.
 */
package com.meldavik.camera.driver.meldavik.xml;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;

public class AlarmStates {
    /**
     * Each name serves both as the XML element name and as the toString label, so renaming one
     * keeps parsing and logging in step.
     */
    private static final String OBJ_ID = "objId";
    private static final String OFFSET = "offset";
    private static final String LENGTH = "length";
    private static final String CHANGED = "changed";
    private static final String STATE_ONE = "state1";
    private static final String STATE_TWO = "state2";
    private static final String ENABLED = "enabled";

    /**
     * Constants only; the String state fields below are not converted to these codes in this
     * class.
     */
    public static class AlarmArrayState {
        public static final int INACTIVE = 0;
        public static final int ACTIVE = 1;
        public static final int FAULT = 2;
        public static final int SHORT = 3;
    }

    /**
     * JAXB fills these annotated private fields directly, so the class needs no setters and relies
     * on the implicit no-argument constructor.
     */
    @XmlElement(name = OBJ_ID)
    private String objId;

    @XmlElement(name = OFFSET)
    private String offset;

    @XmlElement(name = LENGTH)
    private String length;

    @XmlElement(name = CHANGED)
    private String changed;

    @XmlElement(name = STATE_ONE)
    private String stateOne;

    @XmlElement(name = STATE_TWO)
    private String stateTwo;

    @XmlElement(name = ENABLED)
    private String enabled;

    public final String getObjId() {
        return objId;
    }

    public final String getOffset() {
        return offset;
    }

    public final String getLength() {
        return length;
    }

    public final String getChanged() {
        return changed;
    }

    public final String getStateOne() {
        return stateOne;
    }

    public final String getStateTwo() {
        return stateTwo;
    }

    public final String getEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(OBJ_ID, objId)
                .add(OFFSET, offset)
                .add(LENGTH, length)
                .add(CHANGED, changed)
                .add(STATE_ONE, stateOne)
                .add(STATE_TWO, stateTwo)
                .add(ENABLED, enabled)
                .toString();
    }

    /**
     * Null-safe field-by-field comparison; two instances whose fields are all null are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AlarmStates)) {
            return false;
        }

        AlarmStates that = (AlarmStates) other;

        return Objects.equal(this.objId, that.objId)
                && Objects.equal(this.offset, that.offset)
                && Objects.equal(this.length, that.length)
                && Objects.equal(this.changed, that.changed)
                && Objects.equal(this.stateOne, that.stateOne)
                && Objects.equal(this.stateTwo, that.stateTwo)
                && Objects.equal(this.enabled, that.enabled);
    }

    @Override
    public int hashCode() {
        // Sum of per-field Guava hashes; each single-argument call hashes a one-element array, so
        // a null field contributes 31 and a field with hash h contributes 31 + h.
        return Objects.hashCode(objId) + Objects.hashCode(offset)
                + Objects.hashCode(length) + Objects.hashCode(changed)
                + Objects.hashCode(stateOne) + Objects.hashCode(stateTwo)
                + Objects.hashCode(enabled);
    }
}
