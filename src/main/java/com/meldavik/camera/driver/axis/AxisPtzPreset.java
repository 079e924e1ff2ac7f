/*
 * Represents one named PTZ preset on an Axis camera and moves the camera to it over HTTP.
 * Instances come only from the nested Builder. The Builder gathers the name, the JAX-RS client,
 * the endpoint URI, optional credentials and optional pan, tilt and zoom values, checks the
 * required ones, and copies them into a new preset. trigger() then sends one GET that names the
 * preset. The stored positions are only handed back through the getters; trigger() does not send
 * them.
 */
package com.meldavik.camera.driver.axis;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.core.BasePtzPreset;
import com.meldavik.camera.driver.util.http.HttpClientUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;

public class AxisPtzPreset extends BasePtzPreset {

    private String endpoint;
    private Client client;
    private Optional<Credentials> credentials;

    /**
     * These stay empty unless the builder supplied a value, so callers must handle an absent
     * position rather than expect zero.
     */
    private Optional<Float> panPosition = Optional.empty();
    private Optional<Float> tiltPosition = Optional.empty();
    private Optional<Float> zoomPosition = Optional.empty();

    private AxisPtzPreset() {
    }

    public Optional<Float> getPanPosition() {
        return panPosition;
    }

    public Optional<Float> getTiltPosition() {
        return tiltPosition;
    }

    public Optional<Float> getZoomPosition() {
        return zoomPosition;
    }

    @Override
    public void trigger() {
        // The request URI is the configured endpoint with gotoserverpresetname set to this
        // preset's name as a query value.
        WebTarget target = client.target(endpoint)
                .queryParam("gotoserverpresetname", name);

        Invocation.Builder invocationBuilder = target.request();
        HttpClientUtil.addAuthentication(invocationBuilder, credentials);
        // The response is closed at once so its connection is released. Its status and body are
        // not read, so the method returns normally whatever the camera answers.
        invocationBuilder.get().close();
    }

    public static AxisPtzPreset.Builder builder(){
        return new Builder();
    }

    public static class Builder {
        private String name;
        private boolean isHome;

        private Client client;
        private String endpoint;
        private Optional<Credentials> credentials;

        private Optional<Float> panPosition;
        private Optional<Float> tiltPosition;
        private Optional<Float> zoomPosition;

        public Builder() {
            clear();
        }

        /**
         * Resets the name, the home flag and the three positions. Client, endpoint and credentials
         * keep their values, so presets built after a clear still target the same camera with the
         * same client.
         */
        public AxisPtzPreset.Builder clear() {
            this.name = "";
            this.isHome = false;
            this.panPosition = Optional.empty();
            this.tiltPosition = Optional.empty();
            this.zoomPosition = Optional.empty();
            return this;
        }

        public AxisPtzPreset.Builder withName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Passing null sets the position back to empty instead of failing.
         */
        public AxisPtzPreset.Builder withPanPosition(Float pan) {
            this.panPosition = Optional.ofNullable(pan);
            return this;
        }

        public AxisPtzPreset.Builder withTiltPosition(Float tilt) {
            this.tiltPosition = Optional.ofNullable(tilt);
            return this;
        }

        public AxisPtzPreset.Builder withZoomPosition(Float zoom) {
            this.zoomPosition = Optional.ofNullable(zoom);
            return this;
        }

        public AxisPtzPreset.Builder withClient(Client client) {
            this.client = Objects.requireNonNull(client);
            return this;
        }

        public AxisPtzPreset.Builder withCredentials(Optional<Credentials> credentials) {
            this.credentials = Objects.requireNonNull(credentials);
            return this;
        }

        public AxisPtzPreset.Builder withPtzURI(String uri) {
            this.endpoint = uri;
            return this;
        }

        /**
         * Parses colon-separated key=value entries and trims them; empty entries are dropped and
         * unknown keys are ignored. For example, "pan=12.5:tilt=-3" sets pan to 12.5 and tilt to
         * -3.0 and leaves zoom unchanged. An entry without '=' or a repeated key makes the split
         * throw IllegalArgumentException, and a non-numeric value makes Float.valueOf throw
         * NumberFormatException.
         */
        public AxisPtzPreset.Builder withPositionsString(String positions) {
            Objects.requireNonNull(positions);
            Map<String, String> map = Splitter.on(':')
                    .omitEmptyStrings()
                    .trimResults()
                    .withKeyValueSeparator('=')
                    .split(positions);

            if (map.containsKey("pan")) {
                this.panPosition = Optional.of(Float.valueOf(map.get("pan")));
            }

            if (map.containsKey("tilt")) {
                this.tiltPosition = Optional.of(Float.valueOf(map.get("tilt")));
            }

            if (map.containsKey("zoom")) {
                this.zoomPosition = Optional.of(Float.valueOf(map.get("zoom")));
            }
            return this;
        }

        /**
         * The name must be non-empty as well as non-null, so the empty string left by clear()
         * fails here until withName is called. Each failed check throws IllegalStateException.
         */
        public AxisPtzPreset build() {
            Preconditions.checkState(this.client != null, "A client must be defined");
            Preconditions.checkState(this.endpoint != null, "A PTZ service URI must be defined");
            Preconditions.checkState(this.name != null && !this.name.isEmpty(), "A name must be defined");

            AxisPtzPreset preset = new AxisPtzPreset();
            preset.name = this.name;
            preset.isHomePreset = this.isHome;
            preset.client = this.client;
            preset.credentials = this.credentials;
            preset.panPosition = this.panPosition;
            preset.tiltPosition = this.tiltPosition;
            preset.zoomPosition = this.zoomPosition;
            preset.endpoint = this.endpoint;
            return preset;
        }
    }

}
