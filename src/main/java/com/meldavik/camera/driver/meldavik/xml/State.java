/*
 * JAXB binding for one id and name pair. Value equality and hashing over both fields let equal
 * states be compared or deduplicated regardless of which element they were read from.
 */
package com.meldavik.camera.driver.meldavik.xml;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB holder for one state element of a pdDiagnostic states list: a state the diagnostic can be
 * in, by its code and its name. Missing elements leave the fields null.
 */
public class State {
    private static final String ID = "id";
    private static final String NAME = "name";

    /**
     * Both values stay as strings, so an id is neither parsed nor validated.
     */
    @XmlElement(name = ID)
    private String id;

    @XmlElement(name = NAME)
    private String name;

    /**
     * Getters are final, so subclasses cannot change what equals and hashCode compare.
     */
    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(ID, id)
                .add(NAME, name)
                .toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // Any State, including a subclass, can equal this one.
        if (!(other instanceof State)) {
            return false;
        }

        State that = (State) other;

        // Null-safe comparison, so two states with a missing id and the same name are equal.
        return Objects.equal(this.id, that.id) && Objects.equal(this.name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, name);
    }
}
