/*
 * RTSP video source tied to an ONVIF media profile token and a SOAP media service. The Builder
 * turns an ONVIF VideoEncoderConfiguration into the driver's own encoder settings, mapping
 * encoding, resolution, frame rate and bitrate. After building, requestSynchronizationPoint sends
 * a SetSynchronizationPoint request for the stored token through the media client. Encoding types
 * outside H.264, MPEG-4 and JPEG are rejected during conversion.
 */
package com.meldavik.camera.driver.onvif;

import static com.google.common.base.Preconditions.checkNotNull;

import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.camera.onvif.profileg.MediaProfileTokenProvider;
import com.meldavik.camera.onvif.soap.OnvifService;

import org.onvif.ver10.media.wsdl.SetSynchronizationPoint;
import org.onvif.ver10.media.wsdl.SetSynchronizationPointResponse;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoEncoding;
import org.onvif.ver10.schema.VideoResolution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifRtspVideoDataSource extends RtspVideoDataSource implements MediaProfileTokenProvider {

    private static final Logger LOG = LoggerFactory.getLogger(OnvifRtspVideoDataSource.class);

    private String profileToken;
    private OnvifService mediaClient;

    private OnvifRtspVideoDataSource(Builder builder) {
        super(builder);
        this.profileToken = builder.profileToken;
        this.mediaClient = builder.mediaClient;
    }

    public String getMediaProfileToken() {
        return profileToken;
    }

    /**
     * Any failure, including a media client that was never set, is caught and logged at warn
     * level, so callers get no signal whether the request reached the camera.
     */
    public void requestSynchronizationPoint() {
        try {
            SetSynchronizationPoint ssp = new SetSynchronizationPoint();
            ssp.setProfileToken(profileToken);
            // The second argument is the SOAP action URI for the request, and the class tells the
            // service how to read the reply, which is then discarded.
            mediaClient.execute(ssp, "http://www.onvif.org/ver10/media/wsdl/SetSynchronizationPoint",
                    SetSynchronizationPointResponse.class);
        } catch (Exception e) {
            LOG.warn("Unable to set synchronization point for with profile token: {}", profileToken);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends BaseBuilder<Builder> {

        private String profileToken;
        private OnvifService mediaClient;

        public Builder withProfileToken(String profileToken) {
            this.profileToken = checkNotNull(profileToken);
            return this;
        }

        /**
         * Encoding and rate control must be present. For example, H_264 at 1920x1080 with frame
         * rate limit 30 and bitrate limit 4096 becomes H264, 1920x1080, 30 fps, 4096 kbps.
         */
        public Builder withVideoConfiguration(VideoEncoderConfiguration config) {
            checkNotNull(config);
            checkNotNull(config.getEncoding());
            checkNotNull(config.getRateControl());
            VideoEncoding encoding = config.getEncoding();
            VideoResolution res = config.getResolution();
            // The fully qualified name separates the driver API class from the ONVIF schema class
            // with the same simple name.
            withEncoderConfiguration(com.meldavik.camera.driver.api.VideoEncoderConfiguration.builder()
                                                                                          .withFormat(toVideoFormat(encoding))
                                                                                          .withResolution(res.getWidth(), res.getHeight())
                                                                                          .withFramesPerSecond(config.getRateControl()
                                                                                                                     .getFrameRateLimit())
                                                                                          .withKiloBitsPerSecond(config.getRateControl()
                                                                                                                       .getBitrateLimit())
                                                                                          .build());
            return this;
        }

        public Builder withMediaClient(OnvifService client) {
            this.mediaClient = checkNotNull(client);
            return this;
        }

        public OnvifRtspVideoDataSource build() {
            return new OnvifRtspVideoDataSource(this);
        }
    }

    public static VideoFormat toVideoFormat(VideoEncoding encoding) {
        // A null encoding throws NullPointerException from the switch itself before any case is
        // checked.
        switch (encoding) {
            case H_264:
                return VideoFormat.H264;
            case MPEG_4:
                return VideoFormat.MPEG4;
            case JPEG:
                return VideoFormat.MJPEG;
            default:
                throw new OnvifDriverException("Unsupported VideoEncoding type '%s'", encoding);
        }
    }
}
