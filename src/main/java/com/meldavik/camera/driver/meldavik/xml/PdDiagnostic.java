/*
 * JAXB holder for a pdDiagnostic element: scalar readings such as min, max, current, previous and
 * warning limits are kept as raw Strings, while the states and entries wrappers hold nested State
 * and Entry lists. The list getters copy into new immutable lists, so callers see an empty list
 * rather than null and cannot alter the parsed data. Equality and hashing work from the scalar
 * fields and the states list.
 */
package com.meldavik.camera.driver.meldavik.xml;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class PdDiagnostic {
    private static final String OBJ_ID = "objId";
    private static final String CONTEXT = "context";
    private static final String OBJ_GUID = "objGuid";
    private static final String FRIENDLY_CONTEXT = "friendlyContext";
    private static final String IN_ALARM = "inAlarm";
    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String CUR = "cur";
    private static final String PREV = "prev";
    private static final String MIN_WARNING = "minWarning";
    private static final String MAX_WARNING = "maxWarning";
    private static final String STATES = "states";
    /**
     * Names are shared by the XML bindings and the toString labels; STATES and ENTRIES name the
     * wrapper elements, while the child names state and entry are inline literals.
     */
    private static final String ENTRIES = "entries";

    @XmlElement(name = OBJ_ID)
    private String objId;

    @XmlElement(name = CONTEXT)
    private String context;

    @XmlElement(name = OBJ_GUID)
    private String objGuid;

    @XmlElement(name = FRIENDLY_CONTEXT)
    private String friendlyContext;

    @XmlElement(name = IN_ALARM)
    private String inAlarm;

    @XmlElement(name = MIN)
    private String min;

    @XmlElement(name = MAX)
    private String max;

    @XmlElement(name = CUR)
    private String cur;

    @XmlElement(name = PREV)
    private String prev;

    @XmlElement(name = MIN_WARNING)
    private String minWarning;

    @XmlElement(name = MAX_WARNING)
    private String maxWarning;

    /**
     * Maps a states element containing repeated state elements onto this list; the field stays
     * null when the wrapper element is absent.
     */
    @XmlElementWrapper(name = STATES)
    @XmlElement(name = "state")
    private List<State> states;

    @XmlElementWrapper(name = ENTRIES)
    @XmlElement(name = "entry")
    private List<Entry> entries;


    /**
     * Getter names differ from field names here: getObjectId reads objId, getCurrent reads cur and
     * getPrevious reads prev.
     */
    public final String getObjectId() {
        return objId;
    }

    public final String getFriendlyContext() {
        return friendlyContext;
    }

    public final String getMin() {
        return min;
    }

    public final String getMax() {
        return max;
    }

    public final String getCurrent() {
        return cur;
    }

    public final String getInAlarm() {
        return inAlarm;
    }

    public final String getMinWarning() {
        return minWarning;
    }

    public final String getMaxWarning() {
        return maxWarning;
    }

    public final String getPrevious() {
        return prev;
    }

    /**
     * Builds a fresh copy on each call, and a null list yields an empty one; ImmutableList.Builder
     * rejects null elements, so a null item in the parsed list would throw NullPointerException.
     */
    public final ImmutableList<State> getStates() {
        ImmutableList.Builder<State> result = ImmutableList.builder();

        if (states != null) {
           result.addAll(states);
        }

        return result.build();
    }

    /**
     * Same copying rule as getStates, applied to the entries list.
     */
    public final ImmutableList<Entry> getEntries() {
        ImmutableList.Builder<Entry> result = ImmutableList.builder();

        if (entries != null) {
           result.addAll(entries);
        }

        return result.build();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(OBJ_ID, objId)
                .add(CONTEXT, context)
                .add(OBJ_GUID, objGuid)
                .add(FRIENDLY_CONTEXT, friendlyContext)
                .add(IN_ALARM, inAlarm)
                .add(MIN, min)
                .add(MAX, max)
                .add(CUR, cur)
                .add(PREV, prev)
                .add(MIN_WARNING, minWarning)
                .add(MAX_WARNING, maxWarning)
                .add(STATES, states)
                .add(ENTRIES, entries)
                .toString();
    }

    /**
     * Null-safe comparison of the scalar fields followed by the states list, which List.equals
     * compares in order using each element's own equals.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof PdDiagnostic)) {
            return false;
        }

        PdDiagnostic that = (PdDiagnostic) other;

        return Objects.equal(this.objId, that.objId)
                && Objects.equal(this.context, that.context)
                && Objects.equal(this.objGuid, that.objGuid)
                && Objects.equal(this.friendlyContext,
                that.friendlyContext)
                && Objects.equal(this.inAlarm, that.inAlarm)
                && Objects.equal(this.min, that.min)
                && Objects.equal(this.max, that.max)
                && Objects.equal(this.cur, that.cur)
                && Objects.equal(this.prev, that.prev)
                && Objects.equal(this.minWarning, that.minWarning)
                && Objects.equal(this.maxWarning, that.maxWarning)
                && Objects.equal(this.states, that.states);
    }

    @Override
    public int hashCode() {
        // Sum of single-argument Guava hashes over the same fields that equals compares, each term
        // 31 + h or 31 for null; the states list contributes through its own List hash.
        return Objects.hashCode(objId)
                + Objects.hashCode(context) + Objects.hashCode(objGuid)
                + Objects.hashCode(friendlyContext) + Objects.hashCode(inAlarm)
                + Objects.hashCode(min) + Objects.hashCode(max)
                + Objects.hashCode(cur) + Objects.hashCode(prev)
                + Objects.hashCode(minWarning) + Objects.hashCode(maxWarning)
                + Objects.hashCode(states);
    }
}
