/*
 * JAXB holder for one entry element, which PdDiagnostic collects from its entries wrapper: six
 * child elements kept as raw Strings, read through final getters, with value-based equality and
 * hashing.
 */
package com.meldavik.camera.driver.meldavik.xml;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;

public class Entry {
    private static final String ID = "id";
    /**
     * These names double as XML element names and toString labels.
     */
    private static final String MEDIA_TYPE = "mediaType";
    private static final String HARDWARE_ID = "hardwareId";
    private static final String CHANNEL_ID = "channelId";
    private static final String STATE_CUR = "stateCur";
    private static final String STATE_PREV = "statePrev";

    @XmlElement(name = ID)
    private String id;

    @XmlElement(name = MEDIA_TYPE)
    private String mediaType;

    @XmlElement(name = HARDWARE_ID)
    private String hardwareId;

    @XmlElement(name = CHANNEL_ID)
    private String channelId;

    /**
     * Current and previous state are both stored as text; no comparison between them happens here.
     */
    @XmlElement(name = STATE_CUR)
    private String stateCur;

    @XmlElement(name = STATE_PREV)
    private String statePrev;

    /**
     * Each getter returns the parsed text unchanged, or null when the element is absent.
     */
    public final String getId() {
        return id;
    }

    public final String getMediaType() {
        return mediaType;
    }

    public final String getHardwareId() {
        return hardwareId;
    }

    public final String getChannelId() {
        return channelId;
    }

    public final String getStateCur() {
        return stateCur;
    }

    public final String getStatePrev() {
        return statePrev;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(ID, id)
                .add(MEDIA_TYPE, mediaType)
                .add(HARDWARE_ID, hardwareId)
                .add(CHANNEL_ID, channelId)
                .add(STATE_CUR, stateCur)
                .add(STATE_PREV, statePrev)
                .toString();
    }

    /**
     * Compares all six fields null-safely, so entries parsed from identical XML are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Entry)) {
            return false;
        }

        Entry that = (Entry) other;

        return Objects.equal(this.id, that.id)
                && Objects.equal(this.mediaType, that.mediaType)
                && Objects.equal(this.hardwareId, that.hardwareId)
                && Objects.equal(this.channelId, that.channelId)
                && Objects.equal(this.stateCur, that.stateCur)
                && Objects.equal(this.statePrev, that.statePrev);
    }

    @Override
    public int hashCode() {
        // Adds one Guava hash per field, each 31 + h or 31 for a null field, so an entry with
        // every field null hashes to 186.
        return Objects.hashCode(id) + Objects.hashCode(mediaType)
                + Objects.hashCode(hardwareId) + Objects.hashCode(channelId)
                + Objects.hashCode(stateCur) + Objects.hashCode(statePrev);
    }
}
