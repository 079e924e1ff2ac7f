package com.meldavik.camera.driver.meldavik;

import com.google.common.base.MoreObjects;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.ws.rs.core.UriBuilder;

public class StreamEndpoint {
    private URI url;
    private boolean isMulticast;
    private MeldavikDataSourceTypeEnum type;
    private int id;
    private static final int RTSP_PORT = 554;

    public StreamEndpoint(String rtspUrl, String transmissionType, int id) {
        try {
            boolean isRtsp = rtspUrl.startsWith("rtsp://");
            this.type = isRtsp ? MeldavikDataSourceTypeEnum.RTSP : MeldavikDataSourceTypeEnum.HTTP;

            // rtsp URIs always get an explicit port of 554.
            if (isRtsp) {
                this.url = UriBuilder.fromUri(rtspUrl).port(RTSP_PORT).build();
            } else {
                this.url = new URI(rtspUrl);
            }

            // Only the exact, case-sensitive text "multicast" sets the flag; null or any other
            // value means unicast.
            this.isMulticast = transmissionType != null && transmissionType.equals("multicast");

            this.id = id;

        } catch (URISyntaxException e) {
            // Syntax errors are rethrown as the driver's own unchecked exception carrying the bad
            // address.
            throw new MeldavikDriverException("Failed to create URI: " + rtspUrl, e);
        }
    }

    public URI getUrl() {
        return url;
    }

    public boolean isMulticast() {
        return isMulticast;
    }

    public MeldavikDataSourceTypeEnum getType() {
        return type;
    }

    public int getStreamId() {
        return this.id;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(StreamEndpoint.class)
                .add("url", this.url)
                .add("multicast", this.isMulticast)
                .add("stream id", this.id)
                .toString();
    }

    @Override
    public int hashCode() {
        // Type is left out of equality and hashing, but it follows from the URL, so equal
        // endpoints still share a type.
        return Objects.hash(this.id, this.isMulticast, this.url);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof StreamEndpoint)) {
            return false;
        }

        StreamEndpoint other = (StreamEndpoint) obj;
        return Objects.equals(this.id, other.id) && Objects.equals(this.isMulticast, other.isMulticast)
                && Objects.equals(this.url, other.url);
    }
}
