/*
 * Represents a named PTZ pattern bound to an ONVIF PTZ client; trigger asks that client to run the
 * pattern by its name. Instances come from the Builder, either empty or copied from any
 * PTZPattern, and the constructor enforces the required fields. Equality and hash use only name
 * and description, so patterns held by different clients compare equal.
 */
package com.meldavik.camera.driver.onvif;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.camera.driver.api.PTZPattern;

public class OnvifPtzPattern implements PTZPattern {

    private String name;
    private String description;
    private OnvifPtzClient ptzClient;

    /**
     * Name and client are required; a null description is stored as an empty string, so
     * getDescription never returns null.
     */
    protected OnvifPtzPattern(String name, String description, OnvifPtzClient ptzClient) {
        checkNotNull(name, "name (String) is a required field");
        checkNotNull(ptzClient, "ptzClient (OnvifPtzClient) is a required field");
        this.name = name;
        this.description = description == null ? "" : description;
        this.ptzClient = ptzClient;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    protected OnvifPtzClient getClient() {
        return ptzClient;
    }

    public static class Builder {

        private String name = null;
        private String description = null;
        private OnvifPtzClient ptzClient = null;

        private Builder() {
        }

        /**
         * Only an OnvifPtzPattern source supplies a client; copying any other PTZPattern leaves it
         * null, so ptzClient must be set before build or the constructor's check throws
         * NullPointerException.
         */
        private Builder(PTZPattern copy) {
            this.name = copy.getName();
            this.description = copy.getDescription();
            if (OnvifPtzPattern.class.isAssignableFrom(copy.getClass())) {
                this.ptzClient = ((OnvifPtzPattern) copy).getClient();
            }
        }

        public Builder name(String name) {
            checkNotNull(name);
            this.name = name;
            return this;
        }

        /**
         * Null is allowed here because the constructor turns it into an empty string.
         */
        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder ptzClient(OnvifPtzClient ptzClient) {
            checkNotNull(ptzClient);
            this.ptzClient = ptzClient;
            return this;
        }

        /**
         * All validation happens in the constructor, so builder().name("tour").build() throws
         * NullPointerException because no client was given.
         */
        public OnvifPtzPattern build() {
            return new OnvifPtzPattern(name, description, ptzClient);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PTZPattern copy) {
        return new Builder(copy);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("name", this.name)
                          .add("description", this.description)
                          .omitNullValues()
                          .toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // isAssignableFrom also admits subclasses, and the client field is left out of the
        // comparison, matching hashCode.
        if (other != null && OnvifPtzPattern.class.isAssignableFrom(other.getClass())) {
            OnvifPtzPattern that = (OnvifPtzPattern) other;
            return Objects.equal(this.name, that.name)
                    && Objects.equal(this.description, that.description);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.name, this.description);
    }

    public void trigger() {
        // Only the name is sent, so the pattern must already exist on the camera under that name.
        ptzClient.triggerPattern(this.name);
    }
}
